package io.embrace.android.gradle.swazzler.config;

/**
 * Thrown when a value cannot be read from the {@link ConfigStore}.
 */
public class ConfigStoreException extends Exception {

    /**
     * Constructs a new {@link ConfigStoreException} instance.
     *
     * @param message
     */
    public ConfigStoreException(String message) {
        super(message);
    }
}
