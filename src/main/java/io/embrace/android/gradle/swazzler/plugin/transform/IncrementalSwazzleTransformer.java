package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javassist.ClassPool;

/**
 * This class is responsible for performing an incremental transformation of the swazzle points.
 */
class IncrementalSwazzleTransformer extends SwazzleTransformer {

    /**
     * Constructs a new {@link IncrementalSwazzleTransformer} instance.
     *
     * @param configStore
     * @param transform
     * @param classPool
     * @param swazzler
     * @throws Exception
     */
    IncrementalSwazzleTransformer(ConfigStore configStore, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) throws Exception {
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

        // A swazzle executor instance.
        SwazzleExecutor swazzleExecutor = new SwazzleExecutor(classPool, swazzler);

        // Output provider.
        TransformOutputProvider transformOutputProvider = transformInvocation.getOutputProvider();

        // Acquire the directory inputs.
        List<DirectoryInput> directoryInputs = transformInvocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream()).collect(Collectors.toList());

        // One executor is shared by all directories in this call. Each directory's changed files
        // are written under that directory's own output location.
        for (DirectoryInput directoryInput : directoryInputs) {

            // Output file.
            Path outputPath = Paths.get(getOutputFile(transformOutputProvider, directoryInput).getPath());

            // Only entries in the changed-file map are visited. Unlisted files and entries with
            // any other status keep whatever output an earlier run wrote.
            for (Map.Entry<File, Status> changedFile : directoryInput.getChangedFiles().entrySet()) {

                // The file instances' reference.
                File file = changedFile.getKey();

                // Do not process changed files that are not class files.
                switch (changedFile.getValue()) {
                    case ADDED:
                    case CHANGED: {
                        // Directories and non-class files are skipped, so they are not written to
                        // the output by this path.
                        if (file.isFile() && file.getName().endsWith(".class")) {
                            // The output root is passed, not a per-file path, so the executor
                            // places the file within it.
                            swazzleExecutor.swazzleFile(outputPath.toString(), file, SwazzleExecutor.FLAG_DETACH_CLASS);
                        }
                        break;
                    }
                    case REMOVED: {
                        // Maps the removed file onto the output tree by its path relative to the
                        // input root. For example, removing /in/a/B.class under root /in deletes
                        // <output>/a/B.class.
                        Path deletionPath = Paths.get(directoryInput.getFile().getPath()).relativize(Paths.get(file.getPath()));
                        // Non-class files were never written, so the mapped output may be missing;
                        // a removed directory's output goes with its contents.
                        File deletionFile = new File(outputPath.toString(), deletionPath.toString());
                        if (deletionFile.exists()) {
                            FileUtils.removeDirectory(deletionFile);
                        }
                        break;
                    }
                    default: {
                        // Pass.
                    }
                }
            }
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

        // Acquire the JAR inputs that have been modified.
        List<JarInput> jarInputs = transformInvocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream())
                .filter(jarInput -> jarInput.getStatus() != Status.NOTCHANGED)
                .collect(Collectors.toList());

        // NOTCHANGED JARs were filtered out above, so their previous outputs are left untouched.
        for (JarInput jarInput : jarInputs) {

            switch (jarInput.getStatus()) {
                case ADDED:
                case CHANGED: {
                    // An added or changed JAR is re-extracted and fully re-swazzled; only whole
                    // JARs count as changes here.
                    swazzleJarInput(transformContext, transformOutputProvider, jarInput);
                    break;
                }
                case REMOVED: {
                    // Relies on getOutputFile returning the same location as when the JAR was
                    // written, since it is keyed by name, output types and scopes.
                    Files.delete(Paths.get(getOutputFile(transformOutputProvider, jarInput).getPath()));
                    break;
                }
                default: {
                    // Pass.
                }
            }
        }
    }

    /**
     * The name of the temporary swazzle directory.
     */
    static final String DIR_TMP_SWAZZLE = "swazzle";
}
