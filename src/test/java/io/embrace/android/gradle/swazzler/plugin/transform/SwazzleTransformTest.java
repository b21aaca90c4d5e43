/*
 * Runs the plugin's registered transform in full and incremental modes over a class directory and
 * jars of Activity subclasses. The project, transform and class pool are built once for all tests.
 * Each test instance writes its own input folder holding app.Main, which declares onCreate, and
 * app.Other, plus a lib.jar with lib.LibActivity and a text entry. run invokes the transform
 * through SwazzlerExample, and output finds where the transform placed an input, so the tests can
 * read method tables back from the outputs.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerTest.declaredMethods;

import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils;

import io.embrace.android.gradle.swazzler.example.SwazzlerExample;
import io.embrace.android.gradle.swazzler.example.SwazzlerExample.ExampleInput;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.ZipUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import net.lingala.zip4j.model.ZipParameters;

import org.gradle.api.Project;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transform that the plugin registers with the Android plugin, run over small Activity subclasses.
 */
public class SwazzleTransformTest {

    /**
     * A class rule because the static project and transform built in createProject live in this
     * folder for the whole class.
     */
    @ClassRule
    public static TemporaryFolder temporaryFolder = new TemporaryFolder();

    static Transform transform;

    static ClassPool pool = new ClassPool(true);

    @BeforeClass
    public static void createProject() throws Exception {
        Project project = SwazzlerExample.createProject(temporaryFolder.newFolder());
        transform = SwazzlerExample.getSwazzleTransform(project);
        // The first boot class path entry of the Android extension is appended so that
        // android.app.Activity and android.os.Bundle resolve when subclasses are built.
        pool.appendClassPath(((BaseExtension) project.getExtensions().getByName("android")).getBootClasspath().get(0).getPath());
    }

    /**
     * Writes an Activity subclass {@code name} declaring {@code methods} under {@code dir}.
     */
    static void writeActivity(File dir, String name, String... methods) throws Exception {
        CtClass clazz = pool.makeClass(name, pool.get("android.app.Activity"));
        clazz.addConstructor(CtNewConstructor.defaultConstructor(clazz));
        for (String method : methods) {
            clazz.addMethod(CtNewMethod.make(method, clazz));
        }
        // Writing the class freezes it; detaching removes it from the pool, so the same name can
        // be made again later, as the incremental test does for app.Main.
        clazz.writeFile(dir.getPath());
        clazz.detach();
    }

    /**
     * Main overrides onCreate and calls super, so the directive finds a declared method to rename,
     * while Other only inherits it.
     */
    static final String ON_CREATE = "protected void onCreate(android.os.Bundle bundle) { super.onCreate(bundle); }";

    /**
     * These fields are set up again for each test, because JUnit creates a new instance per test,
     * so no test sees another's inputs or outputs.
     */
    final File in = temporaryFolder.newFolder();
    final File lib = new File(temporaryFolder.newFolder(), "lib.jar");
    /**
     * The output layout is derived from the transform's own output types and scopes, matching what
     * output later looks up.
     */
    final IntermediateFolderUtils outputs = new IntermediateFolderUtils(temporaryFolder.newFolder(), transform.getOutputTypes(),
            transform.getScopes(), false);

    public SwazzleTransformTest() throws Exception {
        writeActivity(in, "app.Main", ON_CREATE);
        writeActivity(in, "app.Other");
        writeLib("lib.LibActivity");
    }

    /**
     * Writes {@code lib.jar}, holding the Activity subclasses {@code names} and a non-class entry.
     */
    void writeLib(String... names) throws Exception {
        File libClasses = temporaryFolder.newFolder();
        for (String name : names) {
            writeActivity(libClasses, name);
        }
        // The text entry must reach the output jar unchanged.
        Files.write(new File(libClasses, "lib.txt").toPath(), "kept".getBytes("UTF-8"));
        ZipParameters zipParameters = new ZipParameters();
        // Without the root folder, entries sit at the jar root, e.g. lib/LibActivity.class.
        zipParameters.setIncludeRootFolder(false);
        // The old jar is deleted first, so a rewritten jar holds only the classes of this call.
        Files.deleteIfExists(lib.toPath());
        ZipUtils.createZipFileFromDirectory(lib.getPath(), libClasses.getPath(), zipParameters);
    }

    void run(boolean incremental, ExampleInput... inputs) throws Exception {
        transform.transform(SwazzlerExample.createInvocation(temporaryFolder.getRoot().toPath().resolve("tmp").toFile(),
                Arrays.asList(inputs), SwazzlerExample.outputProvider(outputs), incremental));
    }

    File output(ExampleInput input) {
        return SwazzlerExample.outputLocation(outputs, transform, input);
    }

    @Test
    public void nonIncrementalTransformSwazzlesEveryInput() throws Exception {
        // A leftover file in the output root must be removed by a full run.
        File stale = new File(outputs.getRootFolder(), "stale.class");
        Files.write(stale.toPath(), new byte[0]);
        // The changed-file map is empty, yet a full run must still swazzle every class in the
        // directory.
        ExampleInput classes = new ExampleInput(in, Status.NOTCHANGED, Collections.emptyMap());
        ExampleInput jar = new ExampleInput(lib, Status.NOTCHANGED, null);

        run(false, classes, jar);

        assertFalse(stale.exists());
        // The declared onCreate is renamed and made private; the inherited one gets an override calling super.
        assertEquals(Arrays.asList("private onCreate_swazzled", "protected onCreate"),
                declaredMethods(Files.newInputStream(new File(output(classes), "app/Main.class").toPath())));
        assertEquals(Arrays.asList("protected onCreate"),
                declaredMethods(Files.newInputStream(new File(output(classes), "app/Other.class").toPath())));
        try (ZipFile zip = new ZipFile(output(jar))) {
            // Classes inside the jar are swazzled too, and the non-class entry is copied across.
            assertEquals(Arrays.asList("protected onCreate"), declaredMethods(zip.getInputStream(zip.getEntry("lib/LibActivity.class"))));
            assertTrue(zip.getEntry("lib.txt") != null);
        }
    }

    @Test
    public void incrementalTransformFollowsTheStatuses() throws Exception {
        File otherLib = new File(lib.getParentFile(), "other.jar");
        // A second jar, removed later, so the test can check that a removed jar's output is
        // deleted.
        Files.copy(lib.toPath(), otherLib.toPath());
        File notes = new File(in, "app/notes.txt");
        Files.write(notes.toPath(), new byte[0]);
        writeActivity(in, "gone.Gone");
        // The first full run fills the outputs, including gone/Gone.class; notes.txt is a
        // non-class file and is not written.
        run(false, new ExampleInput(in, Status.NOTCHANGED, Collections.emptyMap()), new ExampleInput(lib, Status.NOTCHANGED, null),
                new ExampleInput(otherLib, Status.NOTCHANGED, null));

        // Main is rewritten with an extra method and marked CHANGED, so its output must be
        // swazzled again from the new class.
        writeActivity(in, "app.Main", ON_CREATE, "public void changed() {}");
        writeActivity(in, "app.Added");
        File other = new File(in, "app/Other.class");
        Files.delete(other.toPath());
        Map<File, Status> changedFiles = new HashMap<>();
        changedFiles.put(new File(in, "app/Main.class"), Status.CHANGED);
        changedFiles.put(new File(in, "app/Added.class"), Status.ADDED);
        changedFiles.put(other, Status.REMOVED);
        // A non-class file was never written to the output; a directory is reported alone.
        Files.delete(notes.toPath());
        FileUtils.removeDirectory(new File(in, "gone"));
        changedFiles.put(notes, Status.REMOVED);
        // The gone directory is reported as REMOVED without its class, so its whole output
        // directory must be removed.
        changedFiles.put(new File(in, "gone"), Status.REMOVED);
        ExampleInput classes = new ExampleInput(in, Status.NOTCHANGED, changedFiles);
        // The unchanged jar's input gains a class that its output must not.
        writeLib("lib.Extra");
        // The status stays NOTCHANGED, so an incremental run must leave the jar's earlier output
        // as it is.
        ExampleInput unchanged = new ExampleInput(lib, Status.NOTCHANGED, null);
        ExampleInput removed = new ExampleInput(otherLib, Status.REMOVED, null);
        // The file is deleted, so the REMOVED jar can only be handled by removing its output, not
        // by reading it.
        Files.delete(otherLib.toPath());

        run(true, classes, unchanged, removed);

        // Main's new public method sits between the renamed original and the wrapper.
        assertEquals(Arrays.asList("private onCreate_swazzled", "public changed", "protected onCreate"),
                declaredMethods(Files.newInputStream(new File(output(classes), "app/Main.class").toPath())));
        assertEquals(Arrays.asList("protected onCreate"),
                declaredMethods(Files.newInputStream(new File(output(classes), "app/Added.class").toPath())));
        // The removed class and the removed directory must both be gone from the outputs.
        assertFalse(new File(output(classes), "app/Other.class").exists() || new File(output(classes), "gone").exists());
        try (ZipFile zip = new ZipFile(output(unchanged))) {
            // The output still holds the first run's LibActivity and never gains Extra, which
            // shows that the unchanged jar was not processed again.
            assertTrue(zip.getEntry("lib/Extra.class") == null && zip.getEntry("lib/LibActivity.class") != null);
        }
        // A removed jar leaves no output jar behind.
        assertFalse(output(removed).exists());
    }
}
