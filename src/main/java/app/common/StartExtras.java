package app.common;

/** Extras handed to work when it starts; the work here needs none. */
public final class StartExtras {
}
