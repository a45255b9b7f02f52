/*
 * ResumeTarget uses it as a continuation, and DedupedObserver posts values to it.
 */
package callbacks;

/** Takes one value (DispatchTask's default kind hands it its target). */
public interface ValueConsumer {
    void accept(Object value);
}
