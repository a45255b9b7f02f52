/*
 * Handles calls made on a dynamic proxy. Only a method named onImageAvailable does anything: its
 * second argument is taken as a Bitmap and a BitmapDispatch of kind 1 for the owner is posted to
 * the owner's main handler, so the bitmap is handled on that handler's thread. Every call returns
 * null.
 */
package app.playback;

import android.graphics.Bitmap;

import app.concurrency.BitmapDispatch;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class ImageAvailableHandler implements InvocationHandler {
    public final BitmapHost owner;

    public ImageAvailableHandler(BitmapHost owner) {
        this.owner = owner;
    }

    @Override // java.lang.reflect.InvocationHandler
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onImageAvailable")) {
            // The first argument is not used, and a second argument that is not a Bitmap throws
            // ClassCastException.
            Bitmap bitmap = (Bitmap) args[1];
            this.owner.mainHandler.post(new BitmapDispatch(1, this.owner, bitmap));
        }
        return null;
    }
}
