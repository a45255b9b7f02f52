package app.playback;

/** Something whose shown state a posted task brings up to date (TaskRunner type 2). */
public interface StateRefresher {
    /** Brings the state up to date. */
    void refresh();
}
