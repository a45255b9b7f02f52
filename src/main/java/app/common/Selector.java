/*
 * Holds one int selector number, fixed at construction.
 */
package app.common;

/** A selector given by its number (TypeDescriptor's defaults use 2 and 3). */
public final class Selector {
    public final int value;

    public Selector(int value) {
        this.value = value;
    }
}
