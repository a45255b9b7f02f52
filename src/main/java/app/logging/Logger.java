/*
 * A singleton front for android.util.Log. get always returns the same instance, and debug, warning
 * and error map to Log.d, Log.w and Log.e with the caller's tag.
 */
package app.logging;

import android.util.Log;

/** The work store's logger: one shared instance that writes through android.util.Log. */
public final class Logger {
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger get() {
        return INSTANCE;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
