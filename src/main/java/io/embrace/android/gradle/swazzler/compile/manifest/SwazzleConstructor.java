package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A constructor directive for the constructor with the JVM descriptor {@code signature}: code to
 * insert before the super call ({@code pre-super}), after it ({@code post-super}) and at the end
 * ({@code post-body}), or the source of a constructor whose body replaces it ({@code body}). All
 * but the signature are optional.
 */
public final class SwazzleConstructor {

  final String signature;
  final String preSuper;
  final String postSuper;
  final String postBody;
  final String body;

  SwazzleConstructor(Map<String, Object> directive) throws SwazzleManifestException {
    signature = SwazzleDirective.getString(directive, "signature", true);
    preSuper = SwazzleDirective.getString(directive, "pre-super", false);
    postSuper = SwazzleDirective.getString(directive, "post-super", false);
    postBody = SwazzleDirective.getString(directive, "post-body", false);
    body = SwazzleDirective.getString(directive, "body", false);
  }

  public String getSignature() {
    return signature;
  }

  public String getPreSuper() {
    return preSuper;
  }

  public String getPostSuper() {
    return postSuper;
  }

  public String getPostBody() {
    return postBody;
  }

  public String getBody() {
    return body;
  }
}
