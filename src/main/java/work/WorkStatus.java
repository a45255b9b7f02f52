/*
 * Immutable id and state pair that serves as a value object, so sets and maps can tell repeated
 * statuses apart from changed ones.
 */
package work;

import java.util.Objects;

/**
 * What observers see of a piece of work: its id and state (coded as a work spec's b); equal when
 * both match.
 */
public final class WorkStatus {
    public final String id;
    public final int state;

    public WorkStatus(String id, int state) {
        this.id = id;
        this.state = state;
    }

    @Override
    public boolean equals(Object other) {
        // Null or any other type compares unequal through the instanceof check.
        return other instanceof WorkStatus && ((WorkStatus) other).id.equals(id)
                && ((WorkStatus) other).state == state;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal statuses hash alike.
        return Objects.hash(id, state);
    }
}
