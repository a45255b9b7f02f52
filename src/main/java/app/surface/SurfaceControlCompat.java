/*
 * Wraps AttachedSurfaceControl.applyTransactionOnDraw, which exists only from API 31, so callers
 * must check the SDK level first; the boolean is the platform's own result.
 */
package app.surface;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

/** The surface-control calls of API 31 and up. */
public final class SurfaceControlCompat {
    private SurfaceControlCompat() {
    }

    /** Applies the transaction together with the next frame the surface control draws. */
    public static boolean applyTransactionOnDraw(AttachedSurfaceControl surfaceControl, SurfaceControl.Transaction transaction) {
        return surfaceControl.applyTransactionOnDraw(transaction);
    }
}
