/*
 * Carries a bitmap and its target view to the main thread. run switches on kind, and kind 1 sets
 * the bitmap into the view's image slot.
 */
package app.concurrency;

import android.graphics.Bitmap;

import app.playback.BitmapHost;

/**
 * Posted to the player view's main-thread handler; kind 1 shows the bitmap in the view's image
 * slot.
 */
public final class BitmapDispatch implements Runnable {
    public final int kind;
    public final BitmapHost host;
    public final Bitmap bitmap;

    public BitmapDispatch(int kind, BitmapHost host, Bitmap bitmap) {
        this.kind = kind;
        this.host = host;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Any kind other than 1 falls through the switch and does nothing.
        switch (kind) {
            case 1:
                host.imageView.setImageBitmap(bitmap);
                break;
        }
    }
}
