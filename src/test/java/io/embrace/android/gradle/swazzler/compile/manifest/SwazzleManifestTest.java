/*
 * Builds swazzle manifests from config YAML and checks how directives are registered and how
 * manifest files are listed from a jar. The config helper loads YAML text into a ConfigStore. The
 * directive helper parses YAML into the map that register takes. Malformed directives, and a blank
 * method suffix given to the constructor, must raise SwazzleManifestException.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class SwazzleManifestTest {

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  static ConfigStore config(String yaml) {
    ConfigStore configStore = new ConfigStore();
    configStore.load(new YamlConfigStoreSource(yaml));
    return configStore;
  }

  static Map<String, Object> directive(String yaml) {
    return new Yaml().load(yaml);
  }

  @Test
  public void buildsFromTheBundledResources() throws Exception {
    // The bundled default config supplies both the method suffix and the Activity directives, so
    // no hand-written YAML is needed here.
    SwazzleManifest manifest = SwazzleManifest.buildSwazzleManifest(
        config(FileUtils.readFileFromResources("/config/default.yaml")));

    assertEquals("_swazzled", manifest.getMethodSuffix());
    // Swazzle methods are keyed by name plus JVM descriptor, so onCreate(Bundle) returning void is
    // looked up as "onCreate(Landroid/os/Bundle;)V".
    SwazzleMethod onCreate = manifest.getSwazzleClasses().get("android.app.Activity").getSwazzleMethods()
        .get("onCreate(Landroid/os/Bundle;)V");
    // The second line of the directive body must call the original through $.METHOD, passing the
    // same parameter name the directive declares.
    assertEquals("$.METHOD(savedInstanceState);", onCreate.getBody().split("\n")[1].trim());
  }

  @Test
  public void listsManifestFilesFromAJar() throws Exception {
    // The plugin's classes and manifest as Gradle loads them: from a jar.
    File jar = temporaryFolder.newFile("plugin.jar");
    // The jar path of the FileUtils class file, with dots replaced by slashes and ".class"
    // appended.
    String fileUtils = FileUtils.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
         InputStream in = FileUtils.class.getResourceAsStream("/" + fileUtils)) {
      // Only the last entry, the FileUtils class, receives bytes, because the copy loop below
      // writes into whichever entry is open. The "manifest/" directory entry and "other.yaml",
      // which lies outside that directory, must not appear in the listing.
      for (String entry : new String[] {"manifest/", "manifest/b.yaml", "manifest/sub/a.yaml", "other.yaml", fileUtils}) {
        out.putNextEntry(new JarEntry(entry));
      }
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
      }
    }
    // With a null parent the loader cannot find FileUtils on the test class path, so it loads it
    // from the jar, and getResourceFiles then searches the jar instead of the build directories.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
      Object files = loader.loadClass(FileUtils.class.getName()).getMethod("getResourceFiles", String.class)
          .invoke(null, "manifest");
      // Files in nested folders such as sub/a.yaml are included; directory entries are not.
      assertEquals(Arrays.asList("manifest/b.yaml", "manifest/sub/a.yaml"), files);
    }
  }

  @Test
  public void rejectsInvalidDirectives() throws Exception {
    // A valid suffix is needed to get a manifest at all, since a blank one already fails in the
    // constructor, as checked at the end.
    SwazzleManifest manifest = new SwazzleManifest(config("swazzler:\n  method-suffix: _s\n"));

    // The cases are: both class and interface; neither; a blank class name; methods given as a
    // plain string instead of a list; a method with no body; and an interface directive with a
    // constructor entry.
    for (String invalid : new String[] {
        "class: a.A\ninterface: a.I\n",
        "methods: []\n",
        "class: ' '\n",
        "class: a.A\nmethods: onCreate\n",
        "class: a.A\nmethods:\n  - name: run\n    signature: ()V\n",
        "interface: a.I\nconstructors:\n  - body: '{}'\n"}) {
      // The YAML is passed as the assertion message, so a failure names the case that did not
      // throw.
      assertThrows(invalid, SwazzleManifestException.class, () -> manifest.register(directive(invalid)));
    }
    assertThrows(SwazzleManifestException.class, () -> new SwazzleManifest(config("swazzler:\n  method-suffix: ' '\n")));
  }
}
