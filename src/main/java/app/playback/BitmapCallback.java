/*
 * Sends an artwork bitmap to the controller's handler, tagged with the request it answers.
 */
package app.playback;

import android.graphics.Bitmap;

/**
 * Receives the artwork of one request and posts it to the controller, which uses it only while
 * this request is still the current one.
 */
public final class BitmapCallback {
    private final NotificationController controller;
    private final int requestId;

    public BitmapCallback(NotificationController controller, int requestId) {
        this.controller = controller;
        this.requestId = requestId;
    }

    public void onBitmap(Bitmap bitmap) {
        // The request id rides in arg1 and the bitmap in obj. The message is handled on the
        // handler's thread, not on the caller's.
        controller.handler.obtainMessage(MessageCallback.MSG_BITMAP, requestId, 0, bitmap).sendToTarget();
    }
}
