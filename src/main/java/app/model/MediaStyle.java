package app.model;

/** The media notification style: which actions, by index, the compact view shows. */
public final class MediaStyle {
    public int[] compactViewActions;
}
