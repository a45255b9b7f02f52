/*
 * Holds the single splitting option that SplitIterator reads; it is fixed when the splitter is
 * built.
 */
package app.text;

/** How text is split: whether empty pieces are left out. */
public final class TextSplitter {
    public final boolean omitEmptyStrings;

    public TextSplitter(boolean omitEmptyStrings) {
        this.omitEmptyStrings = omitEmptyStrings;
    }
}
