/*
 * owner is typed Object, so users have to cast it to FontManagerHost before use.
 */
package rendering;

/** A renderer's start task: owner is the font host (a fonts.FontManagerHost) it prefetches through. */
public final class RendererHolder {
    public final Object owner;

    public RendererHolder(Object owner) {
        this.owner = owner;
    }
}
