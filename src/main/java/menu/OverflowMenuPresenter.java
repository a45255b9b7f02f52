/*
 * A plain holder whose two mutable fields start null until set from outside.
 */
package menu;

import android.view.View;

/** A menu's overflow: its menu view, the popup shown for it and the open request posted, if any. */
public final class OverflowMenuPresenter {
    public final View menuView;
    public OverflowPopup overflowPopup;
    public Runnable postedOpenRunnable;

    public OverflowMenuPresenter(View menuView) {
        this.menuView = menuView;
    }
}
