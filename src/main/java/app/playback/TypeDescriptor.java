/*
 * Value object pairing a kind and flags with a MIME type and a file extension, all set once in the
 * constructor without checks, so null strings are kept as given. Two shared Selector constants,
 * built with 2 and 3, sit alongside it.
 */
package app.playback;

import app.common.Selector;

public final class TypeDescriptor {
    public static final Selector firstDefault = new Selector(2);
    public static final Selector secondDefault = new Selector(3);
    public final String extension;
    public final int flags;
    public final int kind;
    public final String mimeType;

    public TypeDescriptor(int kind, int flags, String mimeType, String extension) {
        this.kind = kind;
        this.flags = flags;
        this.mimeType = mimeType;
        this.extension = extension;
    }
}
