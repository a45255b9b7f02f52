/*
 * Two mutable public fields, unset until assigned: the compact-view action indexes and an untyped
 * delegate.
 */
package app.model;

/**
 * The media notification style: which actions, by index, the compact view shows. As a work
 * launcher it also holds the processor it starts work on, its delegate.
 */
public final class MediaStyle {
    public int[] compactViewActions;
    public Object delegate;
}
