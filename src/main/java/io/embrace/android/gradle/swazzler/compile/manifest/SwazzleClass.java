package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive swazzling the methods and constructors of the class named under {@code class} and of
 * its subclasses.
 */
public final class SwazzleClass extends SwazzleDirective {

  /**
   * @param manifest The manifest registering the directive.
   * @param directive Mapping of the Swazzle manifest directive.
   */
  SwazzleClass(SwazzleManifest manifest, Map<String, Object> directive)
      throws SwazzleManifestException {
    super(directive, "class");
  }
}
