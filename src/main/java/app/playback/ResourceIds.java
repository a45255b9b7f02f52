/*
 * Holds a one-element attribute array whose index 0 is the font attribute id.
 */
package app.playback;

public abstract class ResourceIds {
    public static final int[] attributeIds = new int[]{R.attr.font};
}
