/*
 * Defers creating the java.util.logging Logger named after BaseFuture until getLogger is first
 * called, then caches it in a volatile field.
 */
package app.async;

import java.util.logging.Logger;

/** Logging class that does not request a logger until used. */
public final class LazyLogger {
  public final Object lock = new Object();
  public final String loggerName = BaseFuture.class.getName();

  public volatile Logger cachedLogger;

  public final Logger getLogger() {
    Logger logger = cachedLogger;
    if (logger != null) {
      return logger;
    }

    synchronized (lock) {
      // Checked again under the lock, so concurrent first callers create the logger only once.
      if (cachedLogger == null) {
        cachedLogger = Logger.getLogger(loggerName);
      }
      return cachedLogger;
    }
  }
}
