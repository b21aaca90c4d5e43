package io.embrace.android.gradle.swazzler.example;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent.ContentType;
import com.android.build.api.transform.QualifiedContent.DefaultContentType;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils;
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.logging.LoggingManager;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.workers.WorkerExecutor;

/**
 * The start: plays the host (Gradle running an Android build) for the swazzler plugin, with the real Gradle and Android plugin
 * classes. It builds an Android app project with {@link ProjectBuilder}, applies the plugin by its id, resolves the app's
 * dependencies, and runs the transform the plugin registered over the inputs given: non-incrementally on the first run in a working
 * directory, incrementally on later runs, with each input's status found against what the previous run saw.
 *
 * <p>Usage: {@code SwazzlerExample WORK_DIR [--dependency GROUP:NAME:VERSION]... [INPUT]...}, each input a directory of class files
 * or a jar. The system property {@code android.sdk.dir} names the Android SDK (the build lays the stand-in under target/).</p>
 */
public final class SwazzlerExample {

    private SwazzlerExample() {}

    public static void main(String[] args) throws Exception {
        // Gradle's services keep threads of their own running, so a failure exits as well as the end does.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        if (args.length == 0) {
            System.err.println("Usage: SwazzlerExample WORK_DIR [--dependency GROUP:NAME:VERSION]... [INPUT]...");
            System.exit(2);
        }
        File workDir = new File(args[0]).getAbsoluteFile();
        List<String> dependencies = new ArrayList<>();
        List<File> inputs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if ("--dependency".equals(args[i])) {
                dependencies.add(args[++i]);
            } else {
                inputs.add(new File(args[i]).getAbsoluteFile());
            }
        }

        Project project = createProject(new File(workDir, "project"));
        System.out.println("Dependencies after resolution:");
        resolveDependencies(project, dependencies).forEach(dependency -> System.out.println("  " + dependency));

        // What the previous run saw of the inputs; none on the first run, which is therefore non-incremental.
        File stateFile = new File(workDir, "inputs.properties");
        Properties previous = new Properties();
        if (stateFile.exists()) {
            try (Reader reader = new FileReader(stateFile)) {
                previous.load(reader);
            }
        }
        Properties current = new Properties();
        List<ExampleInput> transformInputs = compareInputs(inputs, previous, current);

        Transform transform = getSwazzleTransform(project);
        IntermediateFolderUtils outputs = new IntermediateFolderUtils(new File(workDir, "outputs"), transform.getOutputTypes(),
                transform.getScopes(), false);
        boolean incremental = stateFile.exists();
        transform.transform(createInvocation(new File(workDir, "tmp"), transformInputs, outputProvider(outputs), incremental));
        System.out.println(incremental ? "Incremental transform:" : "Non-incremental transform:");
        for (ExampleInput input : transformInputs) {
            System.out.printf("  %s (%s) -> %s%n", input.getFile(), input.status, outputLocation(outputs, transform, input));
            if (input.changedFiles != null) {
                input.changedFiles.forEach((file, status) -> System.out.printf("    %s (%s)%n", file, status));
            }
        }
        outputs.save();
        try (Writer writer = new FileWriter(stateFile)) {
            current.store(writer, "Inputs seen by the last run");
        }
        System.exit(0);
    }

    /**
     * Builds an Android app project in {@code projectDir} (the Android plugin, compileSdkVersion 16, the SDK named by the system
     * property {@code android.sdk.dir}) and applies the swazzler plugin by its id.
     */
    public static Project createProject(File projectDir) throws IOException {
        projectDir.mkdirs();
        File sdkDir = new File(System.getProperty("android.sdk.dir", "target/android-sdk")).getAbsoluteFile();
        Files.write(new File(projectDir, "local.properties").toPath(), ("sdk.dir=" + sdkDir + "\n").getBytes("UTF-8"));
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        // Without this the Android plugin tries to download missing SDK parts.
        project.getExtensions().getExtraProperties().set("android.builder.sdkDownload", false);
        project.getPluginManager().apply("com.android.application");
        ((BaseExtension) project.getExtensions().getByName("android")).compileSdkVersion(16);
        project.getPluginManager().apply("io.embrace.swazzler");
        return project;
    }

    /**
     * Declares {@code dependencies} in {@code implementation} and resolves them (leniently: no repository is set) through a
     * configuration that extends it, as a variant's classpath does.
     *
     * @return the app's dependencies after resolution, as {@code group:name:version}
     */
    public static List<String> resolveDependencies(Project project, List<String> dependencies) {
        Configuration implementation = project.getConfigurations().getByName("implementation");
        dependencies.forEach(dependency -> project.getDependencies().add(implementation.getName(), dependency));
        Configuration classpath = project.getConfigurations().create("exampleClasspath", configuration -> configuration.extendsFrom(implementation));
        return classpath.getResolvedConfiguration().getLenientConfiguration().getUnresolvedModuleDependencies().stream()
                .map(unresolved -> String.format("%s:%s:%s", unresolved.getSelector().getGroup(), unresolved.getSelector().getName(),
                        unresolved.getSelector().getVersion()))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * The transform that the plugin registered with the Android plugin.
     */
    public static Transform getSwazzleTransform(Project project) {
        return ((BaseExtension) project.getExtensions().getByName("android")).getTransforms().stream()
                .filter(transform -> "swazzle".equals(transform.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No swazzle transform is registered."));
    }

    /**
     * Builds the transform's invocation as the Android plugin does, over {@code inputs}, with a temporary dir {@code tmpDir}.
     */
    public static TransformInvocation createInvocation(File tmpDir, List<ExampleInput> inputs, TransformOutputProvider outputProvider,
                                                       boolean incremental) {
        tmpDir.mkdirs();
        List<JarInput> jarInputs = inputs.stream().filter(input -> input.changedFiles == null).collect(Collectors.toList());
        List<DirectoryInput> directoryInputs = inputs.stream().filter(input -> input.changedFiles != null).collect(Collectors.toList());
        TransformInput transformInput = new TransformInput() {
            @Override
            public Collection<JarInput> getJarInputs() {
                return jarInputs;
            }

            @Override
            public Collection<DirectoryInput> getDirectoryInputs() {
                return directoryInputs;
            }
        };
        return new TransformInvocationBuilder(new ExampleContext(tmpDir))
                .addInputs(Collections.singletonList(transformInput))
                .addReferencedInputs(Collections.emptyList())
                .addOutputProvider(outputProvider)
                .setIncrementalMode(incremental)
                .build();
    }

    /**
     * An output provider over the Android plugin's own layout of a transform's outputs.
     */
    public static TransformOutputProvider outputProvider(IntermediateFolderUtils outputs) {
        return new TransformOutputProvider() {
            @Override
            public void deleteAll() throws IOException {
                com.android.utils.FileUtils.cleanOutputDir(outputs.getRootFolder());
                outputs.reload();
            }

            @Override
            public File getContentLocation(String name, Set<ContentType> types, Set<? super Scope> scopes, Format format) {
                return outputs.getContentLocation(name, types, scopes, format);
            }
        };
    }

    /**
     * Where the transform writes the output of {@code input}.
     */
    public static File outputLocation(IntermediateFolderUtils outputs, Transform transform, ExampleInput input) {
        return outputs.getContentLocation(input.getName(), transform.getOutputTypes(), input.getScopes(),
                input.changedFiles == null ? Format.JAR : Format.DIRECTORY);
    }

    /**
     * Finds each input's status, and each changed file of a directory input, by comparing the inputs' contents with those that
     * {@code previous} recorded; records them in {@code current}. A jar or file recorded before and gone now is REMOVED.
     */
    static List<ExampleInput> compareInputs(List<File> inputs, Properties previous, Properties current) throws IOException {
        List<ExampleInput> result = new ArrayList<>();
        for (File input : inputs) {
            if (input.isDirectory()) {
                Map<File, Status> changedFiles = new HashMap<>();
                try (Stream<Path> paths = Files.walk(input.toPath())) {
                    for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                        Status status = compare(path.toFile(), "file:", previous, current);
                        if (status != Status.NOTCHANGED) {
                            changedFiles.put(path.toFile(), status);
                        }
                    }
                }
                removed(previous, current, "file:" + input + File.separator).forEach(file -> changedFiles.put(file, Status.REMOVED));
                result.add(new ExampleInput(input, Status.NOTCHANGED, changedFiles));
            } else {
                result.add(new ExampleInput(input, compare(input, "jar:", previous, current), null));
            }
        }
        removed(previous, current, "jar:").forEach(jar -> result.add(new ExampleInput(jar, Status.REMOVED, null)));
        return result;
    }

    private static Status compare(File file, String kind, Properties previous, Properties current) throws IOException {
        String hash = Integer.toHexString(Arrays.hashCode(Files.readAllBytes(file.toPath())));
        String previousHash = previous.getProperty(kind + file);
        current.setProperty(kind + file, hash);
        return previousHash == null ? Status.ADDED : previousHash.equals(hash) ? Status.NOTCHANGED : Status.CHANGED;
    }

    private static List<File> removed(Properties previous, Properties current, String prefix) {
        return previous.stringPropertyNames().stream()
                .filter(key -> key.startsWith(prefix) && !current.containsKey(key))
                .map(key -> new File(key.substring(key.indexOf(':') + 1)))
                .collect(Collectors.toList());
    }

    /**
     * A directory input (with its changed files) or, where {@code changedFiles} is null, a jar input.
     */
    public static final class ExampleInput implements DirectoryInput, JarInput {

        public ExampleInput(File file, Status status, Map<File, Status> changedFiles) {
            this.file = file;
            this.status = status;
            this.changedFiles = changedFiles;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Set<ContentType> getContentTypes() {
            return Collections.singleton(DefaultContentType.CLASSES);
        }

        @Override
        public Set<? super Scope> getScopes() {
            return Collections.singleton(changedFiles == null ? Scope.EXTERNAL_LIBRARIES : Scope.PROJECT);
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Map<File, Status> getChangedFiles() {
            return changedFiles;
        }

        final File file;
        final Status status;
        final Map<File, Status> changedFiles;
    }

    /**
     * The transform's context: a temporary dir.
     */
    static final class ExampleContext implements Context {

        ExampleContext(File temporaryDir) {
            this.temporaryDir = temporaryDir;
        }

        @Override
        public LoggingManager getLogging() {
            return null;
        }

        @Override
        public File getTemporaryDir() {
            return temporaryDir;
        }

        @Override
        public String getPath() {
            return ":transformClassesWithSwazzleForDebug";
        }

        @Override
        public String getProjectName() {
            return "app";
        }

        @Override
        public String getVariantName() {
            return "debug";
        }

        @Override
        public WorkerExecutor getWorkerExecutor() {
            return null;
        }

        final File temporaryDir;
    }
}
