/*
 * TypefaceCallback keeps one of these, or null, as its target.
 */
package fonts;

import android.graphics.Typeface;

/** Receives a font once it has loaded. */
public interface ResourceHolder {
    void onTypefaceLoaded(Typeface typeface);
}
