package callbacks;

/** Receives the outcome of a posted task (TaskRunner type 13 hands it null). */
public interface Callback {
    /** Takes the outcome. */
    void onResult(Object result);
}
