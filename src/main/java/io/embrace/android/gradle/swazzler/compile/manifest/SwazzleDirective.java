package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts shared by {@link SwazzleClass} and {@link SwazzleInterface}: a directive map (one manifest file) naming its type under
 * {@code class} or {@code interface}, with optional {@code methods} and {@code constructors} lists.
 */
public abstract class SwazzleDirective {

  /**
   * Methods keyed by name and JVM descriptor, e.g. {@code onCreate(Landroid/os/Bundle;)V}, in manifest order.
   */
  final Map<String, SwazzleMethod> methods = new LinkedHashMap<>();

  /**
   * Constructors keyed by JVM descriptor, in manifest order.
   */
  final Map<String, SwazzleConstructor> constructors = new LinkedHashMap<>();

  final String name;

  /**
   * @param directive Mapping of the Swazzle manifest directive.
   * @param typeKey The key naming the type, {@code class} or {@code interface}.
   */
  SwazzleDirective(Map<String, Object> directive, String typeKey) throws SwazzleManifestException {
    name = getString(directive, typeKey, true);

    for (Map<String, Object> method : getMaps(directive, "methods")) {
      final SwazzleMethod swazzleMethod = new SwazzleMethod(method);
      methods.put(swazzleMethod.getName() + swazzleMethod.getSignature(), swazzleMethod);
    }

    for (Map<String, Object> constructor : getMaps(directive, "constructors")) {
      final SwazzleConstructor swazzleConstructor = new SwazzleConstructor(constructor);
      constructors.put(swazzleConstructor.getSignature(), swazzleConstructor);
    }
  }

  /**
   * Returns the Java fully qualified name of the class or interface.
   */
  public String getName() {
    return name;
  }

  public Map<String, SwazzleMethod> getSwazzleMethods() {
    return methods;
  }

  public Map<String, SwazzleConstructor> getSwazzleConstructors() {
    return constructors;
  }

  /**
   * Returns the string under {@code key}; null if it is absent and not {@code required}.
   */
  static String getString(Map<String, Object> map, String key, boolean required)
      throws SwazzleManifestException {
    final Object value = map.get(key);

    if (value != null && !(value instanceof String)) {
      throw new SwazzleManifestException(String.format("Directive key '%s' is not a string: %s", key, map));
    }

    if (required && StringUtils.isBlank((String) value)) {
      throw new SwazzleManifestException(String.format("Directive key '%s' is missing or blank: %s", key, map));
    }

    return (String) value;
  }

  /**
   * Returns the list of maps under {@code key}, empty if it is absent.
   */
  static List<Map<String, Object>> getMaps(Map<String, Object> map, String key)
      throws SwazzleManifestException {
    final Object value = map.get(key);

    if (value == null) {
      return Collections.emptyList();
    }

    if (!(value instanceof List) || ((List<?>) value).stream().anyMatch(item -> !(item instanceof Map))) {
      throw new SwazzleManifestException(String.format("Directive key '%s' is not a list of maps: %s", key, map));
    }

    return (List<Map<String, Object>>) value;
  }
}
