package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Adds dependencies to a project before its dependencies are resolved; run by the {@link DependencyManager}.
 */
public abstract class DependencyResolver {

    /**
     * Constructs a new {@link DependencyResolver} instance.
     *
     * @param configStore
     */
    protected DependencyResolver(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Called once, before the first resolution of the project's dependencies, with the dependencies the app declares.
     *
     * @param project
     * @param dependencySet
     */
    public abstract void onPreResolve(Project project, DependencySet dependencySet);

    /**
     * A configuration store instance that manages configuration data.
     */
    protected final ConfigStore configStore;
}
