/*
 * Runs the Swazzler over classes built in memory with Javassist. The swazzler helper registers
 * directive YAML in a manifest whose suffix is _s. makeClass adds classes to one shared pool. call
 * loads a pool class through a Javassist Loader and invokes a no-argument method on a fresh
 * instance. The tests cover wrapping of declared and inherited methods, the insertion points in
 * constructors, and a directory run through SwazzleExecutor.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.Assert.assertEquals;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Loader;
import javassist.Modifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class SwazzlerTest {

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * With true, the system class path is appended, so java.lang types resolve; every class made
   * here and every class loaded by call comes from this one pool.
   */
  final ClassPool pool = new ClassPool(true);

  /**
   * A swazzler over a manifest holding the specified {@code directives}, with the suffix {@code _s}.
   */
  static Swazzler swazzler(String... directives) throws Exception {
    ConfigStore configStore = new ConfigStore();
    // This suffix gives renamed originals their names, e.g. greet becomes greet_s.
    configStore.load(new YamlConfigStoreSource("swazzler:\n  method-suffix: _s\n"));
    SwazzleManifest manifest = new SwazzleManifest(configStore);
    for (String directive : directives) {
      manifest.register(new Yaml().load(directive));
    }
    return new Swazzler(configStore, manifest);
  }

  CtClass makeClass(String name, String superclass, String... methods) throws Exception {
    CtClass clazz = pool.makeClass(name, superclass == null ? null : pool.get(superclass));
    // The explicit no-argument constructor lets call create an instance through
    // getDeclaredConstructor.
    clazz.addConstructor(CtNewConstructor.defaultConstructor(clazz));
    for (String method : methods) {
      clazz.addMethod(CtNewMethod.make(method, clazz));
    }
    return clazz;
  }

  Object call(String className, String method) throws Exception {
    // The Loader takes bytecode from the pool, so classes changed in memory load in their swazzled
    // form without being written to disk.
    Class<?> clazz = new Loader(getClass().getClassLoader(), pool).loadClass(className);
    return clazz.getMethod(method).invoke(clazz.getDeclaredConstructor().newInstance());
  }

  /**
   * The class's declared methods as "modifiers name", e.g. "private onCreate_s".
   */
  public static List<String> declaredMethods(InputStream classFile) throws Exception {
    try (InputStream in = classFile) {
      // A pool without the system path is enough here, because the class file is only parsed to
      // read method names and modifiers; the list follows the file's method table order.
      return Arrays.stream(new ClassPool(false).makeClass(in).getDeclaredMethods())
          .map(method -> Modifier.toString(method.getModifiers()) + " " + method.getName())
          .collect(Collectors.toList());
    }
  }

  @Test
  public void wrapsDeclaredAndInheritedMethodsLeavingUnknownMacros() throws Exception {
    // $.OTHER is not a known macro and must survive as literal text, while $.METHOD() becomes a
    // call to the original.
    Swazzler swazzler = swazzler("class: t.Base\nmethods:\n  - name: greet\n    signature: ()Ljava/lang/String;\n"
        + "    body: 'public String greet() { return \"<$.OTHER \" + $.METHOD() + \">\"; }'\n");
    CtClass base = makeClass("t.Base", null, "public String greet() { return \"base\"; }");
    CtClass sub = makeClass("t.Sub", "t.Base");

    // Base is swazzled first, so the inherited greet that Sub's new override calls is already
    // Base's wrapper.
    swazzler.swazzleClass(base, swazzler.getSwazzleManifestClass(base));
    swazzler.swazzleClass(sub, swazzler.getSwazzleManifestClass(sub));

    // The base's own greet is renamed and kept private; the subclass's new greet calls the inherited one.
    assertEquals(Modifier.PRIVATE, base.getDeclaredMethod("greet_s").getModifiers() & Modifier.PRIVATE);
    // Trace: Sub.greet calls the inherited Base.greet, which calls greet_s and gets "base", giving
    // "<$.OTHER base>"; Sub then wraps that again.
    assertEquals("<$.OTHER <$.OTHER base>>", call("t.Sub", "greet"));
  }

  @Test
  public void insertsConstructorPartsIntoTheOriginalOrReplacedBody() throws Exception {
    // The ()V constructor keeps its body and gains parts before super, after super and after the
    // body; the (I)V constructor has its body replaced and then gains a post-body part.
    Swazzler swazzler = swazzler("class: t.Built\nconstructors:\n  - signature: ()V\n"
        + "    pre-super: '{ LOG.append(\"pre;\"); }'\n"
        + "    post-super: '{ log = LOG.append(\"post-super;\"); }'\n"
        + "    post-body: '{ LOG.append(\"post-body;\"); }'\n"
        + "  - signature: (I)V\n    body: 'public Built(int i) { LOG.append(\"replaced;\"); }'\n"
        + "    post-body: '{ LOG.append(\"after;\"); }'\n");
    CtClass built = pool.makeClass("t.Built");
    built.addField(CtField.make("static StringBuilder LOG = new StringBuilder();", built));
    built.addField(CtField.make("StringBuilder log;", built));
    built.addConstructor(CtNewConstructor.make("public Built() { LOG.append(\"body;\"); }", built));
    built.addConstructor(CtNewConstructor.make("public Built(int i) { LOG.append(\"original;\"); }", built));
    // LOG is static, so the no-argument instance made by call and the Built(1) created here write
    // to the same log, in that order.
    built.addMethod(CtNewMethod.make("public String toString() { new t.Built(1); return LOG.toString(); }", built));

    swazzler.swazzleClass(built, swazzler.getSwazzleManifestClass(built));

    // Trace: the no-argument constructor logs pre;post-super;body;post-body; and Built(1) logs
    // replaced;after;. The replaced "original;" text never appears.
    assertEquals("pre;post-super;body;post-body;replaced;after;", call("t.Built", "toString"));
  }

  @Test
  public void swazzlesClassesThatDirectlyImplementADirectiveInterface() throws Exception {
    // The only directive targets java.lang.Runnable, so t.Task is matched only through the
    // interface it implements directly.
    SwazzleExecutor executor = new SwazzleExecutor(pool, swazzler("interface: java.lang.Runnable\nmethods:\n"
        + "  - name: run\n    signature: ()V\n    body: 'public void run() { $.METHOD(); }'\n"));
    File in = temporaryFolder.newFolder("in");
    File out = temporaryFolder.newFolder("out");
    CtClass task = makeClass("t.Task", null, "public void run() {}");
    task.addInterface(pool.get("java.lang.Runnable"));
    // The class is written to the input folder and then detached, so the executor reads it from
    // the file instead of reusing the in-memory copy.
    task.writeFile(in.getPath());
    task.detach();

    executor.swazzleDirectory(out.getPath(), in.getPath(), SwazzleExecutor.FLAG_DETACH_CLASS);

    // The output keeps the package path: run is renamed run_s and made private, and a new public
    // run calls it.
    assertEquals(Arrays.asList("private run_s", "public run"), declaredMethods(new FileInputStream(new File(out, "t/Task.class"))));
  }
}
