/*
 * Static wrappers, each around one newer Android platform call (job scheduler namespaces, surface
 * sync groups, AudioTrack builder context and SurfaceView lifecycle), so callers reach them
 * through this class.
 */
package app.playback;

import android.app.job.JobScheduler;
import android.content.Context;
import android.media.AudioTrack;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

public abstract class ApiCompat {
    public static JobScheduler getWorkJobScheduler(JobScheduler taskScheduler) {
        // Returns a scheduler limited to the namespace used by the WorkManager system job
        // scheduler, so only jobs in that namespace are visible through it.
        return taskScheduler.forNamespace("androidx.work.systemjobscheduler");
    }

    public static SurfaceSyncGroup createSyncGroup() {
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }

    public static void setBuilderContext(AudioTrack.Builder builder, Context context) {
        builder.setContext(context);
    }

    public static void applySurfaceLifecycle(SurfaceView surfaceView) {
        // The surface is kept while the view is attached to a window instead of following its
        // visibility.
        surfaceView.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
    }
}
