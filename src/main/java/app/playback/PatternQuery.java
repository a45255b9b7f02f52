/*
 * Wraps one query string used in two ways. As a Query it returns the string from getSql and binds
 * nothing to the program. As a SplitStrategy it hands itself, the splitter and the text, with the
 * constant 1, to a new SplitIterator.
 */
package app.playback;

import app.query.Program;
import app.query.Query;
import app.splitting.SplitIterator;
import app.splitting.SplitStrategy;
import app.text.TextSplitter;

import java.util.Iterator;

public final class PatternQuery implements Query, SplitStrategy {
    public final String query;

    /**
     * The boolean is ignored, so this constructor behaves like the one-argument form.
     */
    public PatternQuery(String query, boolean flag) {
        this.query = query;
    }

    @Override
    public void bindTo(Program program) {
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public Iterator iterator(TextSplitter splitter, CharSequence charSequence) {
        return new SplitIterator(this, splitter, charSequence, 1);
    }

    public PatternQuery(String query) {
        this.query = query;
    }
}
