/*
 * Renders a class name followed by the values of a singly linked chain of holder nodes, in braces;
 * callers extend the chain through tail, and the empty head is skipped so its value never appears.
 */
package text;

import model.ValueHolder;

/** Builds "ClassName{value, value}" from a chain of value nodes that starts at an empty head. */
public final class DescriptionBuilder {
    private final String className;
    private final int capacity;
    private final ValueHolder head = new ValueHolder();
    public ValueHolder tail = head;

    /** capacity: the text's expected length. */
    public DescriptionBuilder(String className, int capacity) {
        this.className = className;
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(capacity).append(className).append('{');
        // Empty before the first value and ", " after it, so values a and b give {a, b} and an
        // empty chain gives ClassName{}.
        String separator = "";
        for (ValueHolder node = head.next; node != null; node = node.next) {
            text.append(separator).append(node.value);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
