package io.embrace.android.gradle.swazzler.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the swazzler's configuration as nested maps, read by a path of keys.
 */
public final class ConfigStore {

    /**
     * Loads the values of {@code source} into the store; a top-level key already present is replaced.
     *
     * @param source
     */
    public void load(YamlConfigStoreSource source) {
        values.putAll(source.values);
    }

    /**
     * Retrieves the value found by walking the nested maps along {@code keys}, e.g. {@code get("swazzler", "method-suffix")}.
     *
     * @param keys
     * @return the value, or null when the last key is present with no value
     * @throws ConfigStoreException if a key is missing, or a key before the last does not hold a map
     */
    public Object get(String... keys) throws ConfigStoreException {
        Object value = values;
        for (String key : keys) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                throw new ConfigStoreException("Config key not found: " + Arrays.toString(keys));
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /**
     * The top-level configuration map.
     */
    final Map<String, Object> values = new HashMap<>();
}
