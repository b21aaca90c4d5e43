package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent.ContentType;
import com.android.build.api.transform.QualifiedContent.DefaultContentType;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

/**
 * An Android Gradle {@link Transform} responsible for processing the swazzle points.
 */
public class SwazzleTransform extends Transform {

    /**
     * Constructs a new {@link SwazzleTransform} instance bound to the specified {@code configStore} and {@code extension} instances.
     *
     * @param configStore
     * @param extension
     * @throws SwazzleTransformException
     */
    public SwazzleTransform(ConfigStore configStore, BaseExtension extension) throws SwazzleTransformException {
        // These argument checks sit outside the try, so they surface as IllegalArgumentException
        // rather than being wrapped in SwazzleTransformException.
        if (configStore == null) {
            throw new IllegalArgumentException("Config store instance is null.");
        }
        if (extension == null) {
            throw new IllegalArgumentException("Extension instance is null.");
        }
        try {
            this.configStore = configStore;
            this.extension = extension;
            // ClassPool(true) starts with the system class path. The pool lives as long as this
            // transform, so paths appended by each transform call accumulate across invocations.
            this.classPool = new ClassPool(true); // The ClassPool instance used throughout the transform.
            // The manifest is built from the store once per transform instance; a config change
            // after construction is not picked up.
            this.swazzler = new Swazzler(configStore, SwazzleManifest.buildSwazzleManifest(configStore)); // Used to perform the operations
            // defined by parsing the SwazzleManifest.
        } catch (Exception e) {
            // Wraps any failure from pool or manifest setup so construction fails as a whole.
            throw new SwazzleTransformException("An exception was thrown while initializing the SwazzleTransform instance.", e);
        }
    }

    /**
     * Retrieves the input data types processed by the transform.
     *
     * @return
     */
    @Override
    public Set<ContentType> getInputTypes() {
        return INPUT_TYPES;
    }

    /**
     * Retrieves the output data types processed by the transform.
     *
     * @return
     */
    @Override
    public Set<ContentType> getOutputTypes() {
        return OUTPUT_TYPES;
    }

    /**
     * Retrieves the scopes processed by the transform.
     *
     * @return
     */
    @Override
    public Set<Scope> getScopes() {
        return SCOPES;
    }

    /**
     * Identifies whether the transform is in incremental or non-incremental mode.
     *
     * @return
     */
    @Override
    public boolean isIncremental() {
        // Only declares support. Gradle can still pass a non-incremental invocation, and transform
        // checks isIncremental on each call.
        return true;
    }

    /**
     * The transform's name.
     *
     * @return
     */
    @Override
    public final String getName() {
        return NAME;
    }

    /**
     * Execute the swazzle transform.
     *
     * @param transformInvocation
     * @throws SwazzleTransformException
     */
    @Override
    public final void transform(TransformInvocation transformInvocation) {
        try {

            // Register all dependencies with the class pool.
            try {
                // The boot classpath is appended first, so platform classes are found ahead of
                // input and referenced paths, which are searched in append order.
                registerPathsWithClassPool(extension.getBootClasspath().stream().map(File::toString).collect(Collectors.toList())); // Boot
                // classpath.
                registerInputsWithClassPool(transformInvocation.getInputs()); // Transform inputs.
                // Referenced inputs are only made resolvable for bytecode lookup; the transformers
                // process only getInputs.
                registerInputsWithClassPool(transformInvocation.getReferencedInputs()); // Referenced transform inputs.
            } catch (NotFoundException nfe) {
                // The transform signature declares no checked exceptions, so
                // SwazzleTransformException must be unchecked. This inner wrapper is caught below
                // and wrapped again.
                throw new SwazzleTransformException("An exception was thrown while attempting to register dependencies with the class pool.",
                        nfe);
            }

            // Incremental or non-incremental swazzle transform.
            SwazzleTransformer swazzleTransformer = null;
            // The invocation decides the mode on each call; a fresh transformer is built each time
            // around the shared pool and swazzler.
            if (transformInvocation.isIncremental()) {
                swazzleTransformer = new IncrementalSwazzleTransformer(configStore, this, classPool, swazzler);
            } else {
                swazzleTransformer = new NonIncrementalSwazzleTransformer(configStore, this, classPool, swazzler);
            }

            // Execute.
            swazzleTransformer.run(transformInvocation);

        } catch (Exception e) {
            // Any failure, including one from a partially finished run, surfaces as a single
            // SwazzleTransformException.
            throw new SwazzleTransformException("An exception was thrown while attempting a swazzle transformation.", e);
        }
    }

    /**
     * Register all JAR and directory input paths with the class pool.
     *
     * @param transformInputs
     * @throws NotFoundException
     */
    void registerInputsWithClassPool(Collection<TransformInput> transformInputs) throws NotFoundException {
        // For each input, lists its JAR paths and then its directory paths. An empty collection
        // registers nothing. A removed input's file is gone, and the pool cannot open a missing JAR.
        registerPathsWithClassPool(transformInputs.stream()
                .map(transformInput -> Arrays.asList(transformInput.getJarInputs(), transformInput.getDirectoryInputs()))
                .flatMap(list -> list.stream())
                .flatMap(list -> list.stream())
                .filter(qualifiedContent -> qualifiedContent.getFile().exists())
                .map(qualifiedContent -> qualifiedContent.getFile().toString())
                .collect(Collectors.toList()));
    }

    /**
     * Register a list of paths {@code toRegister} with the class pool.
     *
     * @param toRegister
     * @throws NotFoundException
     */
    void registerPathsWithClassPool(Collection<String> toRegister) throws NotFoundException {
        // A path the pool cannot open throws NotFoundException, and any paths after it in the list
        // are not registered.
        for (String input : toRegister) {
            classPool.appendClassPath(input);
        }
    }

    /**
     * The transform's input types.
     */
    static final Set<ContentType> INPUT_TYPES = Collections.unmodifiableSet(new HashSet<>(Collections.singleton(DefaultContentType.CLASSES)));

    /**
     * The transform's output types.
     */
    static final Set<ContentType> OUTPUT_TYPES = Collections.unmodifiableSet(new HashSet<>(Collections.singleton(DefaultContentType.CLASSES)));

    /**
     * The scopes that will be processed by the transform.
     */
    static final Set<Scope> SCOPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Scope.PROJECT,
            Scope.SUB_PROJECTS,
            Scope.EXTERNAL_LIBRARIES)));

    /**
     * The transform's name.
     */
    static final String NAME = "swazzle";

    /**
     * A configuration store instance that manages configuration data.
     */
    final ConfigStore configStore;

    /**
     * The Gradle Android {@link BaseExtension} instance to which the transform applies.
     */
    final BaseExtension extension;

    /**
     * A {@link ClassPool} instance responsible for lazy bytecode evaluation.
     */
    final ClassPool classPool;

    /**
     * A {@link Swazzler} instance.
     */
    final Swazzler swazzler;
}
