/*
 * Immutable progress data whose toJson string is what the workprogress table stores.
 */
package app.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** A worker's progress data: an immutable map of keys to strings, numbers or booleans. */
public final class WorkData {
    private final Map<String, Object> values;

    public WorkData(Map<String, ?> values) {
        // Copying into a LinkedHashMap keeps the caller's iteration order and cuts the link to the
        // caller's map, so later changes there do not show here.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The stored form, as a JSON object. */
    public String toJson() {
        return new JSONObject(values).toString();
    }

    @Override
    public String toString() {
        return "Data " + values;
    }
}
