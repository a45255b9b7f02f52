/*
 * Holds the last published status, with a lock, and an Output that delivers values to the observer
 * on the main looper, whatever thread posts them.
 */
package observers;

import android.os.Handler;
import android.os.Looper;

import callbacks.ValueConsumer;

import work.WorkStatus;

/**
 * Publishes a work status through output only when it differs from the last one published
 * (DispatchTask kind 7).
 */
public final class DedupedObserver {
    public final Object lock = new Object();
    public WorkStatus currentValue;
    public final Output output;

    public DedupedObserver(ValueConsumer observer) {
        this.output = new Output(observer);
    }

    /** Hands each posted value to the observer on the main thread. */
    public static final class Output {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final ValueConsumer observer;

        Output(ValueConsumer observer) {
            this.observer = observer;
        }

        public void postValue(Object value) {
            // Each value is posted as its own message, so the observer gets them in posting order
            // and only after the poster has moved on.
            mainHandler.post(() -> observer.accept(value));
        }
    }
}
