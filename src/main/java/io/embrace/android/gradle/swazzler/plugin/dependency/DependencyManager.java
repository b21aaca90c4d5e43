package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * A Gradle build listener that runs its {@link DependencyResolver}s on the project's declared dependencies before they are first
 * resolved.
 */
public class DependencyManager implements DependencyResolutionListener {

    /**
     * Constructs a new {@link DependencyManager} instance for the specified {@code project}.
     *
     * @param configStore unused: each resolver reads its values from the store when constructed
     * @param project
     */
    public DependencyManager(ConfigStore configStore, Project project) {
        this.project = project;
    }

    /**
     * Adds a resolver, run when the project's dependencies are first resolved.
     *
     * @param dependencyResolver
     */
    public void addDependencyResolver(DependencyResolver dependencyResolver) {
        dependencyResolvers.add(dependencyResolver);
    }

    /**
     * Runs every resolver on the project's {@code implementation} dependencies, before the first resolution of one of the project's
     * configurations.
     *
     * @param dependencies
     */
    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
        // The listener hears every project of the build; only this project's configurations count. It runs once: Gradle refuses
        // changes to a configuration after it took part in a resolution, and every variant's classpath extends implementation.
        if (resolved || !project.absoluteProjectPath(dependencies.getName()).equals(dependencies.getPath())) {
            return;
        }
        resolved = true;
        DependencySet dependencySet = project.getConfigurations().getByName(CONFIGURATION_IMPLEMENTATION).getDependencies();
        for (DependencyResolver dependencyResolver : dependencyResolvers) {
            dependencyResolver.onPreResolve(project, dependencySet);
        }
    }

    /**
     * Nothing is done after resolution.
     *
     * @param dependencies
     */
    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
        // Pass.
    }

    /**
     * The configuration holding the dependencies the app declares.
     */
    static final String CONFIGURATION_IMPLEMENTATION = "implementation";

    /**
     * The project whose dependencies are managed.
     */
    final Project project;

    /**
     * The resolvers, run in the order they were added.
     */
    final List<DependencyResolver> dependencyResolvers = new ArrayList<>();

    /**
     * Whether the resolvers have run.
     */
    boolean resolved;
}
