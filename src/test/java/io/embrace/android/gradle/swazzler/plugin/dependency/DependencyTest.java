/*
 * Checks which libraries dependency resolution adds. In every case shown the core library is
 * added, and the OkHttp3 library is added only when com.squareup.okhttp3:okhttp is at 3.3.0 or
 * newer. resolve builds a fresh example project in a new folder on each call, so no added
 * dependency carries over between calls.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.example.SwazzlerExample;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    List<String> resolve(String... dependencies) throws IOException {
        return SwazzlerExample.resolveDependencies(SwazzlerExample.createProject(temporaryFolder.newFolder()), Arrays.asList(dependencies));
    }

    @Test
    public void resolutionAddsTheCoreLibrary() throws Exception {
        // With nothing declared, the resolved list holds only the core library.
        assertEquals(Arrays.asList("io.embrace:core:1.0.0"), resolve());
    }

    @Test
    public void resolutionAddsTheOkHttp3LibraryForOkHttp33AndNewer() throws Exception {
        // 3.12.0 meets the 3.3 minimum, so both Embrace libraries appear beside the declared
        // okhttp.
        assertEquals(Arrays.asList("com.squareup.okhttp3:okhttp:3.12.0", "io.embrace:core:1.0.0", "io.embrace:okhttp3:1.0.0"),
                resolve("com.squareup.okhttp3:okhttp:3.12.0"));
        // 3.2.0 is below the minimum, so only the core library is added.
        assertEquals(Arrays.asList("com.squareup.okhttp3:okhttp:3.2.0", "io.embrace:core:1.0.0"),
                resolve("com.squareup.okhttp3:okhttp:3.2.0"));
    }

    @Test
    public void okHttpVersionRule() {
        Project project = ProjectBuilder.builder().withProjectDir(temporaryFolder.getRoot()).build();
        // 3.10.0 must pass, which rules out comparing versions as text: as text "3.10.0" sorts
        // before "3.3.0".
        for (String supported : new String[] {"3.3.0", "3.10.0", "4.9.0"}) {
            assertTrue(supported, OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(
                    project.getDependencies().create("com.squareup.okhttp3:okhttp:" + supported)));
        }
        // Rejected: an older major version, 3.2.0, a dependency with no version, the old
        // com.squareup.okhttp group, and a different artifact in the okhttp3 group.
        for (String unsupported : new String[] {"com.squareup.okhttp3:okhttp:2.7.5", "com.squareup.okhttp3:okhttp:3.2.0",
                "com.squareup.okhttp3:okhttp", "com.squareup.okhttp:okhttp:3.12.0", "com.squareup.okhttp3:logging-interceptor:3.12.0"}) {
            assertFalse(unsupported, OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(project.getDependencies().create(unsupported)));
        }
    }
}
