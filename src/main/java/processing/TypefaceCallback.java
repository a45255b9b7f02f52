/*
 * The holder is fixed at construction, so a callback built with null never gets a target.
 */
package processing;

import fonts.ResourceHolder;

/** A font request's callback: the holder the loaded typeface goes to, or null to drop it. */
public final class TypefaceCallback {
    public final ResourceHolder holder;

    public TypefaceCallback(ResourceHolder holder) {
        this.holder = holder;
    }
}
