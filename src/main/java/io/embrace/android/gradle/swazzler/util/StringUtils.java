package io.embrace.android.gradle.swazzler.util;

public final class StringUtils {

    private StringUtils() {}

    /**
     * Identifies whether {@code value} is null, empty or whitespace only.
     *
     * @param value
     * @return
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
