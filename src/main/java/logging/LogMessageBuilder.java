/*
 * Returns the builder rather than a string so callers can append more; generation 7 between "["
 * and "] " gives "[7] ".
 */
package logging;

/** Starts a tune log line: the prefix, the generation, then the suffix. */
public final class LogMessageBuilder {
    public static StringBuilder tuneMessage(long generation, String prefix, String suffix) {
        return new StringBuilder(prefix).append(generation).append(suffix);
    }
}
