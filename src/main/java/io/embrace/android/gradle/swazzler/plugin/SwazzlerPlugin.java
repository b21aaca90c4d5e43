package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * A gradle plugin that implements the swazzler compile-time process.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    /**
     * Swazzler configuration store.
     */
    final ConfigStore configStore;

    /**
     * Constructs a new {@link SwazzlerPlugin} instance.
     *
     * @throws SwazzlerException
     */
    public SwazzlerPlugin() throws SwazzlerException {
        configStore = new ConfigStore();
        try {
            // Loads the bundled default YAML once at construction, so every resolver and the
            // transform created in apply share the same populated store.
            configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));
        } catch (Exception e) {
            // Any failure to read or parse the resource stops plugin construction, so apply never
            // runs against an unloaded store.
            throw new SwazzlerException("Failed to initialize SwazzlerPlugin.", e);
        }
    }

    /**
     * Execute the swazzler plugin for the specified {@code project}.
     *
     * @param project
     * @throws SwazzlerException
     */
    @Override
    public void apply(Project project) throws SwazzlerException {
        // If the "android" property is missing, registerTransform hits null; if it is not a
        // BaseExtension, the cast fails. Either way the error is rewrapped below as
        // SwazzlerException.
        try {

            // Acquire the android BaseExtension instance; this is used by the transform.
            BaseExtension extension = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);

            // Dependency management.
            DependencyManager dependencyManager = new DependencyManager(configStore, project);
            // Both resolvers read their coordinates from the store when constructed, so a missing
            // config key fails here rather than during resolution.
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(configStore)); // Handle okhttp3 dependency resolution.
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(configStore)); // Handle embrace sdk dependency resolution.
            // The manager only acts once Gradle calls it as a build listener, so its resolvers
            // must be added before this point.
            project.getGradle().addListener(dependencyManager);

            /*
             * Register the transform responsible for processing swazzles.
             */
            extension.registerTransform(new SwazzleTransform(configStore, extension));
        } catch (Exception e) {
            throw new SwazzlerException("An exception was thrown while establishing the swazzler process.", e);
        }
    }

    /**
     * The default config file loaded into the configuration store.
     */
    static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    /**
     * Used to acquire a reference to the {@link BaseExtension} instance.
     */
    static final String PROPERTY_KEY_ANDROID = "android";
}
