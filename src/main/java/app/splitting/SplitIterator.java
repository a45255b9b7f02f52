/*
 * Splits lazily: hasNext cuts one piece at a time and keeps it in next until next() hands it out,
 * so calling hasNext repeatedly never skips a piece.
 */
package app.splitting;

import app.playback.PatternQuery;
import app.text.TextSplitter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the pieces of a text between occurrences of the strategy's string (which must not be
 * empty), from left to right, leaving out empty pieces when the splitter says so.
 */
public final class SplitIterator implements Iterator<String> {
    private final String separator;
    private final boolean omitEmpty;
    private final String text;
    /**
     * Where the next scan begins, starting at 0; it is set to -1 once the last piece has been cut,
     * which stops the loop in hasNext.
     */
    private int start;
    private String next;

    /** The kind says which separator the strategy gives: 1, the only kind, is PatternQuery's string. */
    public SplitIterator(PatternQuery strategy, TextSplitter splitter, CharSequence text, int kind) {
        this.separator = strategy.query;
        this.omitEmpty = splitter.omitEmptyStrings;
        this.text = text.toString();
    }

    @Override
    public boolean hasNext() {
        while (next == null && start >= 0) {
            int end = text.indexOf(separator, start);
            String piece = text.substring(start, end < 0 ? text.length() : end);
            // For "a,,b" split on "," the pieces are "a", "" and "b"; with omitEmpty the loop
            // drops the empty one and goes on scanning within the same call.
            start = end < 0 ? -1 : end + separator.length();
            if (!omitEmpty || !piece.isEmpty()) {
                next = piece;
            }
        }
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String piece = next;
        next = null;
        return piece;
    }
}
