package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;

import javassist.ClassPool;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

/**
 * Executes a Swazzle Transform against the class and JAR paths yielded by the {@code TransformInvocation} data.
 */
abstract class SwazzleTransformer {

    /**
     * Constructs a new {@link SwazzleTransformer} instance.
     *
     * @param configStore
     * @param transform
     * @param classPool
     * @param swazzler
     * @throws Exception
     */
    SwazzleTransformer(ConfigStore configStore, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) throws Exception {
        // Rejects null collaborators up front so later methods can use the fields without checks.
        if (configStore == null) {
            throw new IllegalArgumentException("Config store instance is null.");
        }
        if (transform == null) {
            throw new IllegalArgumentException("Transform instance is null.");
        }
        if (classPool == null) {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null) {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }
        this.configStore = configStore;
        this.transform = transform;
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    /**
     * Execute the appropriate transform.
     *
     * @param transformInvocation
     * @throws Exception
     */
    abstract void run(TransformInvocation transformInvocation) throws Exception;

    /**
     * Extract {@code jarInput} to the specified {@code destinationPath}
     *
     * @param destinationPath
     * @param jarInput
     * @throws SwazzleTransformException
     */
    void extractJarInput(String destinationPath, JarInput jarInput) throws SwazzleTransformException {
        try {
            // Only ZipException is wrapped; the message carries both the source JAR and the
            // destination so failures can be traced.
            new ZipFile(jarInput.getFile().toString()).extractAll(destinationPath);
        } catch (ZipException e) {
            throw new SwazzleTransformException(String.format("An exception was thrown while extracting the JAR file {file=%s, dest=%s}.", jarInput
                    .getFile(), destinationPath), e);
        }
    }

    /**
     * Extract each {@code jarInput} to the specified {@code destinationPath}.
     *
     * @param destinationPath
     * @param jarInputs
     */
    void extractJarInputs(String destinationPath, Collection<JarInput> jarInputs) throws SwazzleTransformException {
        for (JarInput jarInput : jarInputs) {
            // All JARs go into one destination, processed in collection order; a failure stops at
            // the first bad JAR.
            extractJarInput(destinationPath, jarInput);
        }
    }

    /**
     * Extract the {@code directoryInputs} to the specified {@code destinationPath}.
     *
     * @param destinationPath
     * @param directoryInputs
     */
    void extractDirectoryInputs(String destinationPath, Collection<DirectoryInput> directoryInputs) throws SwazzleTransformException {

        // Destination directory.
        final Path destinationDirectory = Paths.get(destinationPath);

        // Extract each input to the destination directory.
        for (DirectoryInput directoryInput : directoryInputs) {

            // Source directory.
            final Path sourceDirectory = Paths.get(directoryInput.getFile().toString());

            // Extract the source directory.
            try {
                // Copies each input tree into one shared destination while keeping relative paths.
                // With REPLACE_EXISTING, a same-named file from a later input overwrites an
                // earlier one.
                Files.walkFileTree(sourceDirectory,
                        new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                // The target parent was created in preVisitDirectory, which the
                                // walk always calls before visiting the directory's files.
                                Files.copy(file, destinationDirectory.resolve(sourceDirectory.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                                // The mkdirs result is ignored; if it fails, the following copy
                                // throws IOException instead.
                                new File(destinationDirectory.resolve(sourceDirectory.relativize(dir)).toString()).mkdirs();
                                return FileVisitResult.CONTINUE;
                            }
                        }
                );
            } catch (IOException ioe) {
                // Wraps the first copy failure. Inputs after the failing one are not copied.
                throw new SwazzleTransformException(String.format("An exception was thrown while extracting directory {src=%s, dest=%s}.",
                        sourceDirectory, destinationDirectory), ioe);
            }
        }
    }

    /**
     * Swazzle a directory input.
     *
     * @param transformOutputProvider
     * @param directoryInput
     */
    void swazzleDirectoryInput(TransformOutputProvider transformOutputProvider, DirectoryInput directoryInput) {

        // Source and destination directories.
        File srcDir = directoryInput.getFile();
        // The provider keys the location by input name, output types and scopes, so repeated runs
        // over the same input write to the same place.
        File destDir = getOutputFile(transformOutputProvider, directoryInput);

        // Ensure the parent directory chain exists; swazzle the tree.
        destDir.mkdirs();
        // The arguments are destination first, then source. Unlike the JAR path, this reads the
        // input tree and writes into a separate output tree.
        new SwazzleExecutor(classPool, swazzler).swazzleDirectory(destDir.getPath(), srcDir.getPath(), SwazzleExecutor.FLAG_DETACH_CLASS);
    }

    /**
     * Swazzle a jar input.
     *
     * @param transformContext
     * @param transformOutputProvider
     * @param jarInput
     * @throws SwazzleTransformException
     */
    void swazzleJarInput(Context transformContext, TransformOutputProvider transformOutputProvider, JarInput jarInput) throws
            SwazzleTransformException {
        try {

            // Source and destination.
            File srcDir = new File(String.format("%s/%s", transformContext.getTemporaryDir(), jarInput.getName())); // Cached location.
            // The output JAR path is keyed like the directory output, so incremental removal can
            // find it again.
            File jarFile = getOutputFile(transformOutputProvider, jarInput);

            /*
             * Create a configuration for creating a new zip file.
             * This configuration will only include library contents, and act as the destination in the Android Gradle output pipeline.
             */
            ZipParameters zipParams = new ZipParameters();

            // If a cached source location exists, remove it.
            if (srcDir.exists()) {
                // Clears the previous extraction so entries dropped from the JAR do not reappear
                // in the rebuilt archive. The swazzle below rewrites this directory in place,
                // source and destination both.
                FileUtils.removeDirectory(srcDir);
            }

            // Extract the JAR input to the temporary directory.
            extractJarInput(srcDir.getPath(), jarInput);

            // Clean old outputs.
            if (jarFile.exists()) {
                // The old output is deleted before rebuilding, so the new archive is created fresh
                // rather than added to.
                Files.delete(Paths.get(jarFile.getPath()));
            }

            // Swazzle the temporary directory.
            new SwazzleExecutor(classPool, swazzler).swazzleDirectory(srcDir.getPath(), srcDir.getPath(), SwazzleExecutor.FLAG_DETACH_CLASS);

            // Recreate the JAR file.
            jarFile.getParentFile().mkdirs(); // Ensure the parent directory chain exists.
            {
                // Without this, every entry would be prefixed with the temporary folder's name,
                // e.g. "<name>/com/x/A.class" instead of "com/x/A.class".
                zipParams.setIncludeRootFolder(false); // Ensures that the library's classes start at the root level within the JAR file.
                ZipUtils.createZipFileFromDirectory(jarFile.getPath(), srcDir.getPath(), zipParams);
            }
        } catch (IOException | ZipException e) {
            // Only IO and zip failures are wrapped here. A SwazzleTransformException from
            // extractJarInput passes through unchanged.
            throw new SwazzleTransformException("An exception was thrown while swazzling the JAR dependency: " + jarInput.getFile(), e);
        }
    }

    /**
     * Retrieves a {@link File} instance for swazzle output for the specified {@code directoryInput}.
     *
     * @param transformOutputProvider
     * @param directoryInput
     * @return
     */
    File getOutputFile(TransformOutputProvider transformOutputProvider, DirectoryInput directoryInput) {
        // Uses the transform's CLASSES output type and the input's own scopes, so outputs stay in
        // the same scopes as their inputs.
        return transformOutputProvider.getContentLocation(directoryInput.getName(), transform.getOutputTypes(), directoryInput.getScopes(),
                Format.DIRECTORY);
    }

    /**
     * Retrieves a {@link File} instance for swazzle output for the specified {@code jarInput}.
     *
     * @param transformOutputProvider
     * @param jarInput
     * @return
     */
    File getOutputFile(TransformOutputProvider transformOutputProvider, JarInput jarInput) {
        // Must stay consistent with the write path in swazzleJarInput; incremental removal deletes
        // whatever location this returns.
        return transformOutputProvider.getContentLocation(jarInput.getName(), transform.getOutputTypes(), jarInput.getScopes(), Format.JAR);
    }

    /**
     * A reference to the {@link SwazzleTransform} instance.
     */
    protected final SwazzleTransform transform;

    /**
     * A configuration store instance that manages configuration data.
     */
    protected final ConfigStore configStore;

    /**
     * A class pool instance for evaluating Java bytecode.
     */
    protected final ClassPool classPool;

    /**
     * A Swazzle instance.
     */
    protected final Swazzler swazzler;
}
