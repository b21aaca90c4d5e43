package io.embrace.android.gradle.swazzler.compile.swazzler;

import java.util.regex.Pattern;

/**
 * Constants shared by the swazzle operations.
 */
public final class SwazzleConstants {

  private SwazzleConstants() {}

  /**
   * Matches a macro in a directive's body, e.g. {@code $.METHOD}; group 1 is the macro.
   */
  public static final Pattern SWAZZLE_MACRO_PATTERN = Pattern.compile("(\\$\\.[A-Z_]+)");
}
