package app.async;

/** The value slot's form of a cancelled future. */
public final class Cancellation {
}
