/*
 * Holds two raw lists, ready and waiting, each created empty per instance; nothing here moves
 * items between them.
 */
package app.playback;

import java.util.ArrayList;

public final class PendingQueues {
    public final ArrayList ready = new ArrayList();
    public final ArrayList waiting = new ArrayList();
}
