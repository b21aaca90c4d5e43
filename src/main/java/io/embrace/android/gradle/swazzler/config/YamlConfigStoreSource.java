package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A source of configuration data read from YAML text, loaded by {@link ConfigStore#load(YamlConfigStoreSource)}.
 */
public final class YamlConfigStoreSource {

    /**
     * Constructs a new {@link YamlConfigStoreSource} instance from the specified {@code yaml} text.
     *
     * @param yaml
     */
    public YamlConfigStoreSource(String yaml) {
        // A document that is not a mapping fails with ClassCastException.
        this.values = new Yaml().load(yaml);
    }

    /**
     * The top-level mapping of the YAML document.
     */
    final Map<String, Object> values;
}
