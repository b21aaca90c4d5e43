package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;

public final class JavassistUtils {

    private JavassistUtils() {}

    /**
     * Retrieves the method that {@code clazz} itself declares with the specified {@code name} and JVM {@code descriptor}.
     *
     * @param clazz
     * @param name
     * @param descriptor e.g. {@code (Landroid/os/Bundle;)V}
     * @return the method, or null if the class does not declare it (an inherited method is not returned)
     */
    public static CtMethod findDeclaredMethod(CtClass clazz, String name, String descriptor) {
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getSignature().equals(descriptor)) {
                return method;
            }
        }
        return null;
    }
}
