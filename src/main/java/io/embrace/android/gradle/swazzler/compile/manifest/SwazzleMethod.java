package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A method directive: the method {@code name} with the JVM descriptor {@code signature} is replaced
 * by {@code body}, the source of the new method, in which {@code $.METHOD} names the original.
 */
public final class SwazzleMethod {

  final String name;
  final String signature;
  final String body;

  SwazzleMethod(Map<String, Object> directive) throws SwazzleManifestException {
    name = SwazzleDirective.getString(directive, "name", true);
    signature = SwazzleDirective.getString(directive, "signature", true);
    body = SwazzleDirective.getString(directive, "body", true);
  }

  public String getName() {
    return name;
  }

  public String getSignature() {
    return signature;
  }

  public String getBody() {
    return body;
  }
}
