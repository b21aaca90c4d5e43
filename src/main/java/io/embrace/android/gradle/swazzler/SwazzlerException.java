package io.embrace.android.gradle.swazzler;

/**
 * Thrown when the swazzler plugin or one of its swazzle operations fails.
 *
 * <p>Unchecked, since it is thrown through {@code Plugin.apply} and from inside file visitors.</p>
 */
public class SwazzlerException extends RuntimeException {

    /**
     * Constructs a new {@link SwazzlerException} instance.
     *
     * @param message
     */
    public SwazzlerException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link SwazzlerException} instance.
     *
     * @param message
     * @param cause
     */
    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
