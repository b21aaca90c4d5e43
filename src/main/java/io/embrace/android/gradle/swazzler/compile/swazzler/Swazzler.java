package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleClass;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleConstructor;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleInterface;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleMethod;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.Map;
import java.util.regex.Matcher;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;

/**
 * Swazzler for a Java class.
 */
public final class Swazzler {

  final ConfigStore configStore;
  final SwazzleManifest swazzleManifest;

  final Map<String, SwazzleClass> manifestClasses;
  final Map<String, SwazzleInterface> manifestInterfaces;
  final String methodSuffix;

  public Swazzler(ConfigStore configStore, SwazzleManifest swazzleManifest) {
    if (configStore == null) {
      throw new IllegalArgumentException("Config store instance is null.");
    }

    if (swazzleManifest == null) {
      throw new IllegalArgumentException("Swazzle manifest instance is null.");
    }

    this.configStore = configStore;
    this.swazzleManifest = swazzleManifest;

    // These are the manifest's own maps, not copies.
    manifestClasses = this.swazzleManifest.getSwazzleClasses();
    manifestInterfaces = this.swazzleManifest.getSwazzleInterfaces();
    methodSuffix = this.swazzleManifest.getMethodSuffix();
  }

  /**
   * Walks over the class and its super classes to search for matching {@link SwazzleClass}
   * directives in the manifest.
   */
  public SwazzleClass getSwazzleManifestClass(CtClass clazz) throws Exception {
    if (clazz == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    // The nearest match wins, starting at the class itself; the loop ends once getSuperclass
    // returns null above the root class.
    do {
      /* Check if swazzler's registered class. If it isn't, continue with the super class. */
      SwazzleClass manifestClass = manifestClasses.get(clazz.getName());

      if (manifestClass != null) {
        return manifestClass;
      }

      clazz = clazz.getSuperclass();

    } while (clazz != null);

    return null;
  }

  /**
   * Searches the interfaces the class directly implements for matching {@link SwazzleInterface}
   * directives in the manifest.
   */
  public SwazzleInterface getSwazzleManifestInterface(CtClass clazz) throws Exception {
    if (clazz == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    // Only interfaces the class declares directly are checked, in declaration order;
    // superinterfaces and interfaces of superclasses are not.
    for (CtClass iface : clazz.getInterfaces()) {
      final SwazzleInterface manifestInterface = manifestInterfaces.get(iface.getName());

      if (manifestInterface != null) {
        return manifestInterface;
      }
    }

    return null;
  }

  public void swazzleClass(CtClass clazz, SwazzleClass classDirective) throws Exception {
    if (clazz == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    if (classDirective == null) {
      throw new IllegalArgumentException("SwazzleClass is null.");
    }

    /* Prepare the swazzle constructors for transmogrification */
    for (SwazzleConstructor constructorDirective : classDirective.getSwazzleConstructors().values()) {
      swazzleConstructor(clazz, constructorDirective);
    }

    /* Prepare the swazzle methods for transmogrification */
    for (SwazzleMethod methodDirective : classDirective.getSwazzleMethods().values()) {
      swazzleMethod(clazz, methodDirective);
    }
  }

  public void swazzleInterface(CtClass clazz, SwazzleInterface interfaceDirective)
      throws Exception {
    if (clazz == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    if (interfaceDirective == null) {
      throw new IllegalArgumentException("SwazzleInterface is null.");
    }

    for (SwazzleConstructor constructorDirective : interfaceDirective.getSwazzleConstructors().values()) {
      swazzleConstructor(clazz, constructorDirective);
    }

    /* Prepare the swazzle methods for transmogrification */
    for (SwazzleMethod methodDirective : interfaceDirective.getSwazzleMethods().values()) {
      swazzleMethod(clazz, methodDirective);
    }
  }

  void swazzleConstructor(CtClass clazz, SwazzleConstructor directive) throws Exception {
    // getConstructor throws if no constructor has this signature, which aborts the whole class.
    CtConstructor constructor = clazz.getConstructor(directive.getSignature());

    final String preSuper = directive.getPreSuper();
    final String postSuper = directive.getPostSuper();
    final String postBody = directive.getPostBody();
    final String body = directive.getBody();

    // A replacing body comes first, so the parts below are inserted into it. preSuper goes before
    // the super() or this() call, postSuper right after it, and postBody at every normal exit.
    if (!StringUtils.isBlank(body)) {
      CtConstructor newConstructor = CtNewConstructor.make(body, clazz);
      constructor.setBody(newConstructor, null);
    }

    if (!StringUtils.isBlank(preSuper)) {
      constructor.insertBefore(preSuper);
    }

    if (!StringUtils.isBlank(postSuper)) {
      constructor.insertBeforeBody(postSuper);
    }

    if (!StringUtils.isBlank(postBody)) {
      constructor.insertAfter(postBody);
    }
  }

  /**
   * Prepares a method for transmogrification.
   */
  void swazzleMethod(CtClass clazz, SwazzleMethod directive) throws Exception {
    CtMethod method = JavassistUtils.findDeclaredMethod(clazz, directive.getName(),
        directive.getSignature());

    final String methodName;

    if (method != null) {
      // The original is renamed and made private, and the new method takes its name. For example,
      // "onClick" with suffix "_s" becomes "onClick_s".
      methodName = method.getName() + methodSuffix;

      method.setName(methodName);
      method.setModifiers(Modifier.setPrivate(method.getModifiers()));
    } else {
      // When the class does not declare the method, the macro points at the inherited
      // implementation, so the added method overrides it.
      methodName = "super." + directive.getName();
    }

    Matcher matcher = SwazzleConstants.SWAZZLE_MACRO_PATTERN.matcher(directive.getBody());
    StringBuffer buffer = new StringBuffer();

    /*
     * Substitutes the macros in the overriding method body. Only the method macro is replaced,
     * with the name of the original method.
     */
    while (matcher.find()) {
      String macro = matcher.group(1);

      // A match without group 1 is left in place, because text not replaced is copied through by
      // the next appendReplacement or appendTail.
      if (macro == null) {
        continue;
      }

      // Only "$.METHOD" is substituted; any other macro stays verbatim in the body.
      switch (macro) {
        /* Returns the original method's name */
        case "$.METHOD":
          // quoteReplacement stops a '$' or '\' in the name from being read as a group reference.
          matcher.appendReplacement(buffer, Matcher.quoteReplacement(methodName));
          break;
      }
    }

    matcher.appendTail(buffer);

    // The body is compiled only after the rename, so the original name is free for the new method.
    CtMethod newMethod = CtNewMethod.make(buffer.toString(), clazz);
    clazz.addMethod(newMethod);
  }
}
