/*
 * A splitter hands its text to a strategy and walks the raw Iterator that comes back, casting each
 * piece it yields.
 */
package app.splitting;

import app.text.TextSplitter;

import java.util.Iterator;

/** Finds the pieces of a text for a splitter. */
public interface SplitStrategy {
    Iterator iterator(TextSplitter splitter, CharSequence text);
}
