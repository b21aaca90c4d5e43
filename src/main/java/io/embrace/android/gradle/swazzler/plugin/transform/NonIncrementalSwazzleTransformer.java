package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;

/**
 * This class is responsible for executing a non-incremental transformation of the swazzle points.
 */
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {

    /**
     * Constructs a new {@link NonIncrementalSwazzleTransformer} instance.
     *
     * @param configStore
     * @param transform
     * @param classPool
     * @param swazzler
     * @throws Exception
     */
    NonIncrementalSwazzleTransformer(ConfigStore configStore, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) throws Exception {
        // Null checks for all four arguments are done by the base constructor.
        super(configStore, transform, classPool, swazzler);
    }

    /**
     * Execute the swazzle transformations.
     *
     * @param transformInvocation
     * @throws Exception
     */
    @Override
    void run(TransformInvocation transformInvocation) throws Exception {

        // Delete all outputs created during previous executions.
        transformInvocation.getOutputProvider().deleteAll();

        // Directories.
        swazzleDirectoryInputs(transformInvocation);

        // JAR files.
        swazzleJarInputs(transformInvocation);
    }

    /**
     * Swazzle the directory inputs yielded by {@code transformInvocation}.
     *
     * @param transformInvocation
     * @throws Exception
     */
    void swazzleDirectoryInputs(TransformInvocation transformInvocation) throws Exception {

        // Output provider.
        TransformOutputProvider transformOutputProvider = transformInvocation.getOutputProvider();

        // Acquire the directory inputs.
        List<DirectoryInput> directoryInputs = transformInvocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());

        // Process the directory inputs.
        for (DirectoryInput directoryInput : directoryInputs) {
            // Every directory is fully reprocessed because run has already called deleteAll on the
            // previous outputs.
            swazzleDirectoryInput(transformOutputProvider, directoryInput);
        }
    }

    /**
     * Swazzle the JAR inputs yielded by {@code transformInvocation}.
     *
     * @param transformInvocation
     * @throws Exception
     */
    void swazzleJarInputs(TransformInvocation transformInvocation) throws Exception {

        // Context used for the cache.
        Context transformContext = transformInvocation.getContext();

        // Output provider.
        TransformOutputProvider transformOutputProvider = transformInvocation.getOutputProvider();

        // Acquire the JAR inputs.
        List<JarInput> jarInputs = transformInvocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream())
                .collect(Collectors.toList());

        // Process the JAR inputs.
        for (JarInput jarInput : jarInputs) {
            // Every JAR is rewritten whatever its status. Each one reuses the temporary directory
            // named after the JAR, which swazzleJarInput clears first.
            swazzleJarInput(transformContext, transformOutputProvider, jarInput);
        }
    }
}
