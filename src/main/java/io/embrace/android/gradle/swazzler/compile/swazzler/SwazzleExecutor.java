package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleClass;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleInterface;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * The executor for transmogrifying files or directories. Only files whose name ends with
 * {@code .class} are processed.
 *
 * <p>During swazzle operations, class files are sent to Javassist to build a {@link CtClass}
 * instance. If the {@link Swazzler} determines a class can be swazzled, it transmogrifies it.
 * It is then written out to the designated destination directory. <b>Warning:</b> If the
 * destination directory is the same as the source the class file will be overwritten.</p>
 */
public class SwazzleExecutor {

  /**
   * Detaching removes the CtClass from the pool after it is written; without this flag the pool
   * keeps every processed class.
   */
  public static final int FLAG_DETACH_CLASS = 0x01;

  final ClassPool classPool;
  final Swazzler swazzler;

  /**
   * Constructor.
   *
   * @param classPool The {@link ClassPool} to store the loaded classes
   * @param swazzler The {@link Swazzler} holding Swazzle operations
   */
  public SwazzleExecutor(ClassPool classPool, Swazzler swazzler) {
    if (classPool == null) {
      throw new IllegalArgumentException("Class pool instance is null.");
    }

    if (swazzler == null) {
      throw new IllegalArgumentException("Swazzler instance is null.");
    }

    this.classPool = classPool;
    this.swazzler = swazzler;
  }

  /**
   * Transmogrifies a file and writes to destination directory. If the destination directory is
   * the file's own directory, warning: the original class file will be overwritten.
   *
   * @param destDir Path of the destination directory (not suffixed with the file separator)
   * @param file The file to transmogrify
   * @param flags Options for the swazzler
   *
   * @throws SwazzlerException thrown if swazzle operation fails
   */
  public void swazzleFile(String destDir, File file, int flags)
      throws SwazzlerException {

    if (StringUtils.isBlank(destDir)) {
      throw new IllegalArgumentException("Destination directory is null or blank.");
    }

    // Only existence is checked, not whether the path is a directory.
    if (!(new File(destDir)).exists()) {
      throw new IllegalArgumentException("Destination directory does not exist: " + destDir);
    }

    if (file == null) {
      throw new IllegalArgumentException("Class file is null.");
    }

    if (!file.exists()) {
      throw new SwazzlerException("Input file does not exist: " + file);
    }

    // Only the file name is checked; content that is not valid bytecode fails in makeClass and is
    // wrapped below.
    if (!file.getName().endsWith(".class")) {
      throw new SwazzlerException("Input file is not a Java class file: " + file);
    }

    CtClass clazz = null;

    InputStream in = null;

    try {
      /* Attempt to add the class file to the class pool */
      try {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        clazz = classPool.makeClass(in);
      } finally {
        // The stream is closed whether or not makeClass throws. The class is used only after this
        // point.
        if (in != null) {
          in.close();
        }
      }

      if (clazz == null) {
        throw new SwazzlerException("Class could not be loaded from file: " + file.getPath());
      }

      /*
       * The class was added successfully, test if it can be swazzled. If it can, proceed with the
       * swazzle operations.
       */
      final SwazzleClass classDirective = swazzler.getSwazzleManifestClass(clazz);

      // The lookup walks superclasses, so a subclass of a directive class is rewritten too. A
      // superclass missing from the pool makes the lookup throw, which is wrapped below.
      if (classDirective != null) {
        // Lets the class be modified even if an earlier write froze it.
        clazz.defrost();
        swazzler.swazzleClass(clazz, classDirective);
      }

      // Interface directives apply to classes that directly implement the interface, not to
      // interfaces extending it.
      final SwazzleInterface interfaceDirective =
          clazz.isInterface() ? null : swazzler.getSwazzleManifestInterface(clazz);

      if (interfaceDirective != null) {
        clazz.defrost();
        swazzler.swazzleInterface(clazz, interfaceDirective);
      }

      // Classes without a directive are still written unchanged, so the destination gets every
      // input class, placed in subdirectories by package.
      clazz.writeFile(destDir);

      if ((flags & FLAG_DETACH_CLASS) != 0) {
        clazz.detach();
      }

    } catch (Exception e) {
      throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
    }
  }

  /**
   * Transmogrifies the files in the source directory and writes to the destination directory. If
   * the destination directory is the source directory, warning: the original class files will be
   * overwritten.
   *
   * @param destDir Path of the destination directory (not suffixed with the file separator)
   * @param srcDir Source directory to search for files to transmogrify
   * @param flags Options for the swazzler
   *
   * @throws SwazzlerException thrown if swazzle operation fails
   */
  public void swazzleDirectory(final String destDir, String srcDir, final int flags)
      throws SwazzlerException {

    if (StringUtils.isBlank(destDir)) {
      throw new IllegalArgumentException("Destination directory is null or blank.");
    }

    if (!(new File(destDir)).exists()) {
      throw new IllegalArgumentException("Destination directory does not exist: " + destDir);
    }

    if (StringUtils.isBlank(srcDir)) {
      throw new IllegalArgumentException("Source directory is null or blank.");
    }

    if (!(new File(srcDir)).exists()) {
      throw new IllegalArgumentException("Source directory does not exist: " + srcDir);
    }

    try {
      // The walk descends into subdirectories, and output follows each class's package rather than
      // its path under srcDir.
      Files.walkFileTree(Paths.get(srcDir), new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
          File file = path.toFile();

          // Non-class files are skipped silently here, whereas swazzleFile itself rejects them.
          if (file.getName().endsWith(".class")) {
            // The first failing file ends the walk; files visited before it have already been
            // written.
            swazzleFile(destDir, file, flags);
          }

          return FileVisitResult.CONTINUE;
        }
      });
    } catch (Exception e) {
      throw new SwazzlerException(String.format(
          "An exception was thrown while attempting to swazzle classes in directory {src=%s}.",
          srcDir), e);
    }
  }
}
