package io.embrace.android.gradle.swazzler.plugin.transform;

/**
 * Thrown when the {@link SwazzleTransform} fails; unchecked, since {@code Transform.transform} declares no checked exception of its
 * own.
 */
public class SwazzleTransformException extends RuntimeException {

    /**
     * Constructs a new {@link SwazzleTransformException} instance.
     *
     * @param message
     * @param cause
     */
    public SwazzleTransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
