/*
 * Checks the Gradle plugin. Constructing it loads the bundled config. Applying it to the example
 * Android project registers a transform named swazzle. Applying it to a plain project without the
 * Android plugin throws SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.example.SwazzlerExample;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwazzlerPluginTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void constructionLoadsTheBundledConfig() throws Exception {
        // The configStore field is read directly, so the bundled config must already be loaded by
        // the time the constructor returns.
        assertEquals("swazzle-manifest", new SwazzlerPlugin().configStore.get("swazzler", "manifest-dir"));
    }

    @Test
    public void applyRegistersTheSwazzleTransform() throws Exception {
        assertEquals("swazzle", SwazzlerExample.getSwazzleTransform(SwazzlerExample.createProject(temporaryFolder.getRoot())).getName());
    }

    @Test
    public void applyWithoutAndroidFails() {
        assertThrows(SwazzlerException.class,
                () -> new SwazzlerPlugin().apply(ProjectBuilder.builder().withProjectDir(temporaryFolder.getRoot()).build()));
    }
}
