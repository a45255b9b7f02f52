/*
 * Public mutable state that is read and set from outside; asyncFontPending starts false and
 * fontTypeface starts null until a font is given.
 */
package menu;

import android.graphics.Typeface;
import android.widget.TextView;

/** A text view's font state: whether its font is still loading and the typeface it was given. */
public final class TypefaceTextHelper {
    public final TextView view;
    public boolean asyncFontPending;
    public Typeface fontTypeface;

    public TypefaceTextHelper(TextView view) {
        this.view = view;
    }
}
