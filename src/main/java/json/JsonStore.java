/*
 * Wraps one Gson instance: getT parses with a Type the caller supplies, such as
 * NotificationListTypeToken's, and toJson writes any object back.
 */
package json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Reads and writes values stored as JSON strings.
 */
public class JsonStore {

    private final Gson gson = new Gson();

    /**
     * The value parsed as the given type; null for an empty string.
     */
    public <T> T getT(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
