package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 *
 * Holds the Swazzle directives found in the manifest file.
 *
 * <p>Classes and interfaces are keyed off Java fully qualified names (set by {@link SwazzleClass}
 * and {@link SwazzleInterface} respectively).</p>
 */
public final class SwazzleManifest {

  /**
   * CLASS and INTERFACE are separate bits, so a directive naming both yields 0x03, which
   * getDirectiveType folds back to UNKNOWN.
   */
  static final int DIRECTIVE_TYPE_UNKNOWN = 0x00;
  static final int DIRECTIVE_TYPE_CLASS = 0x01;
  static final int DIRECTIVE_TYPE_INTERFACE = 0x02;


  private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

  final String methodSuffix;

  /**
   * Map of registered {@link SwazzleClass} instances. Keys are the Java fully qualified class
   * names. Values are the {@link SwazzleClass} instances.
   */
  final Map<String, SwazzleClass> classes = new HashMap<>();

  /**
   * Map of registered {@link SwazzleInterface} instances. Keys are the Java fully qualified
   * interface names. Values are the {@link SwazzleInterface} instances.
   */
  final Map<String, SwazzleInterface> interfaces = new HashMap<>();

  public SwazzleManifest(ConfigStore configStore) throws SwazzleManifestException {
    if (configStore == null) {
      throw new IllegalArgumentException("ConfigStore instance is null.");
    }

    try {
      // A non-String value fails this cast with ClassCastException, which the catch below does not
      // wrap.
      methodSuffix = (String) configStore.get("swazzler", "method-suffix");

      // Swazzler appends this suffix to every renamed method, so a blank suffix would leave the
      // renamed original with the same name as the method added in its place.
      if (StringUtils.isBlank(methodSuffix)) {
        throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
      }

    } catch (ConfigStoreException e) {
      throw new SwazzleManifestException("An exception was thrown while generating " +
          "SwazzleManifest instance.", e);
    }
  }

  /**
   * Given the directive, registers the class or interface.
   *
   * @param directive Mapping of the Swazzle manifest directive.
   */
  public void register(Map<String, Object> directive) throws SwazzleManifestException {
    if (directive == null) {
      throw new IllegalArgumentException("Directive map is null.");
    }

    switch (getDirectiveType(directive)) {
      case DIRECTIVE_TYPE_CLASS:
        final SwazzleClass clazz = new SwazzleClass(this, directive);
        // A later directive with the same fully qualified name replaces the earlier one, so the
        // order in which files are registered decides which one wins.
        classes.put(clazz.getName(), clazz);
        break;
      case DIRECTIVE_TYPE_INTERFACE:
        final SwazzleInterface iface = new SwazzleInterface(this, directive);
        interfaces.put(iface.getName(), iface);
        break;
      default:
        throw new SwazzleManifestException("Directive type could not be determined.");
    }
  }

  /**
   * Returns the registered {@link SwazzleClass} instances.
   */
  public Map<String, SwazzleClass> getSwazzleClasses() {
    // This is the live map, and Swazzler keeps a reference to it, so registrations made after a
    // Swazzler is built are still seen by it.
    return classes;
  }

  /**
   * Returns the registered {@link SwazzleInterface} instances.
   */
  public Map<String, SwazzleInterface> getSwazzleInterfaces() {
    return interfaces;
  }

  /**
   * Returns the method suffix.
   */
  public String getMethodSuffix() {
    return methodSuffix;
  }

  @Override
  public String toString() {
    return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
  }

  // ------------------------------------------------------------------------------------
  //  -- builders ----------------------------------------------------------------------
  // ------------------------------------------------------------------------------------

  /**
   * Builds an instance of the {@link SwazzleManifest} by reading every YAML file inside the
   * directory specified by the ConfigStore key {@code swazzler->manifest-dir}. The directory is
   * the resource path not the file path.
   *
   * @param configStore Contains config values.
   *
   * @return the SwazzleManifest instance
   */
  public static SwazzleManifest buildSwazzleManifest(ConfigStore configStore)
      throws SwazzleManifestException {

    // The suffix is checked before any manifest file is read, so a bad config fails before any
    // YAML is parsed.
    final SwazzleManifest manifest = new SwazzleManifest(configStore);

    try {
      final String manifestDir = (String) configStore.get("swazzler", "manifest-dir");

      // Each path is resource-relative and gets a leading "/" to make it absolute. Each file must
      // load as a map; a file that loads as null makes register throw IllegalArgumentException,
      // which is not wrapped.
      for (String path : FileUtils.getResourceFiles(manifestDir)) {
        final Map<String, Object> directivesMap =
            new Yaml().load(FileUtils.readFileFromResources("/" + path));

        manifest.register(directivesMap);
      }

    } catch (ConfigStoreException | IOException e) {
      // Only config and IO failures are wrapped here; a SwazzleManifestException thrown by
      // register propagates unchanged.
      throw new SwazzleManifestException("An exception was thrown while building the " +
          "SwazzleManifest instance using the values in the ConfigStore", e);
    }

    return manifest;
  }

  /**
   * Programmatically determines if a directive is a class or interface. The {@link SwazzleManifest}
   * class uses latent types to allow flexibility when defining it. The developer can define it
   * by using dynamic maps.
   *
   * <p><b>Note:</b> The method returns a bitmask which can be used to determine valid types.
   * Possible bitmask values:
   *    DIRECTIVE_TYPE_UNKNOWN   = 0x00
   *    DIRECTIVE_TYPE_CLASS     = 0x01
   *    DIRECTIVE_TYPE_INTERFACE = 0x02
   * </p>
   *
   * <p><b>Warning:</b> Method will return DIRECTIVE_TYPE_UNKNOWN if the directive defines both a
   * class and interface. Valid Swazzle directives either define a class or interface, never both.</p>
   *
   * @param directive Mapping of the Swazzle directive.
   *
   * @return the bitmask representing the directive type
   */
  static int getDirectiveType(Map<String, Object> directive) {
    // "class" alone gives 0x01, "interface" alone gives 0x02, both give 0x03 (bitCount 2, so
    // UNKNOWN), and neither gives 0x00. A key present with a null value counts as absent.
    int directiveType = DIRECTIVE_TYPE_UNKNOWN;

    if (directive.get("class") != null) {
      directiveType |= DIRECTIVE_TYPE_CLASS;
    }

    if (directive.get("interface") != null) {
      directiveType |= DIRECTIVE_TYPE_INTERFACE;
    }

    /* Only a directive with exactly one type bit set is valid */
    return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
  }
}
