/*
 * Both resume paths pass their argument unchanged to the same continuation, so the continuation
 * has to tell a ResumeValue from a ResumeEvent by its type.
 */
package coroutines;

import callbacks.ValueConsumer;

import events.ResumeEvent;

/** A suspended step: resuming it, with a value or an event, hands that to its continuation. */
public final class ResumeTarget {
    private final ValueConsumer continuation;

    public ResumeTarget(ValueConsumer continuation) {
        this.continuation = continuation;
    }

    public void resumeWithValue(ResumeValue value) {
        continuation.accept(value);
    }

    public void resumeWithEvent(ResumeEvent event) {
        continuation.accept(event);
    }
}
