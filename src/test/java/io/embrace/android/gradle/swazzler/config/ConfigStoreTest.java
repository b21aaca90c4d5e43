package io.embrace.android.gradle.swazzler.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConfigStoreTest {

    @Test
    public void getWalksNestedMapsAndRejectsMissingKeys() throws Exception {
        ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("a:\n  b:\n    c: value\n  empty:\n"));

        assertEquals("value", configStore.get("a", "b", "c"));
        // A key present with no value gives null.
        assertNull(configStore.get("a", "empty"));
        // Missing keys, at the top, deeper, or below a value that is not a map.
        assertThrows(ConfigStoreException.class, () -> configStore.get("missing"));
        assertThrows(ConfigStoreException.class, () -> configStore.get("a", "b", "missing"));
        assertThrows(ConfigStoreException.class, () -> configStore.get("a", "b", "c", "d"));
    }
}
