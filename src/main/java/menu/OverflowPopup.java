/*
 * Wraps a PopupWindow sized to its content and opened as a drop-down below anchorView; the anchor
 * can be replaced before each show.
 */
package menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** The overflow menu's popup window, shown below its anchor view. */
public final class OverflowPopup {
    public View anchorView;
    private final PopupWindow popup;

    public OverflowPopup(View content, View anchorView) {
        this.anchorView = anchorView;
        this.popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Shows the popup at the anchor, moved by the offsets when useOffsets; this popup has no
     * title, so showTitle has no effect.
     */
    public void showPopup(int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
        // Without useOffsets the popup sits at the anchor's bottom-left with no shift, so offsets
        // of (10, 20) are ignored.
        popup.showAsDropDown(anchorView, useOffsets ? xOffset : 0, useOffsets ? yOffset : 0);
    }
}
