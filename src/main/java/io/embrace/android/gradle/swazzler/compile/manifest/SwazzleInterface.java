package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive swazzling the methods and constructors of the classes that directly implement the
 * interface named under {@code interface}.
 */
public final class SwazzleInterface extends SwazzleDirective {

  /**
   * @param manifest The manifest registering the directive.
   * @param directive Mapping of the Swazzle manifest directive.
   */
  SwazzleInterface(SwazzleManifest manifest, Map<String, Object> directive)
      throws SwazzleManifestException {
    super(directive, "interface");
  }
}
