/*
 * One public field holds that group; it stays null until a group is stored.
 */
package app.compat;

import android.window.SurfaceSyncGroup;

/** Keeps the sync group a surface last joined, so its owner can mark it ready later. */
public final class SurfaceSyncHost {
    public SurfaceSyncGroup syncGroup;
}
