/*
 * A static-only factory whose create returns a new, empty SurfaceControl.Transaction on each call;
 * the private constructor prevents instances.
 */
package app.compat;

import android.view.SurfaceControl;

/** Makes the surface transactions applied on the next draw. */
public final class SurfaceTransactionFactory {
    private SurfaceTransactionFactory() {
    }

    public static SurfaceControl.Transaction create() {
        return new SurfaceControl.Transaction();
    }
}
