/*
 * Runnable whose run does nothing, passed to SurfaceSyncGroup.add in TaskRunnable where a callback
 * is required.
 */
package app.playback;

public final class NoOpRunnable implements Runnable {
    @Override
    public final void run() {
    }
}
