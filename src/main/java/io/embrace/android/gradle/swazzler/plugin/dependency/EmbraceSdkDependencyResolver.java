package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * This class handles the resolving of the Embrace SDK dependency.
 */
public class EmbraceSdkDependencyResolver extends DependencyResolver {

    /**
     * Constructs a new {@link EmbraceSdkDependencyResolver} instance.
     *
     * @param configStore
     * @throws ConfigStoreException
     */
    public EmbraceSdkDependencyResolver(ConfigStore configStore) throws ConfigStoreException {
        super(configStore);
        // Builds a "group:artifact:version" coordinate once from config, e.g. "a.b", "core", "1.0"
        // gives "a.b:core:1.0". A missing value is formatted as the text "null".
        this.embraceSdk = String.format("%s:%s:%s",
                (String) configStore.get("embrace", "libraries", "core", "group"),
                (String) configStore.get("embrace", "libraries", "core", "artifact"),
                (String) configStore.get("embrace", "libraries", "core", "version"));
    }

    /**
     * Add the Embrace SDK dependency to {@code dependencySet}.
     *
     * @param project
     * @param dependencySet
     */
    @Override
    public void onPreResolve(Project project, DependencySet dependencySet) {
        // Added unconditionally each time this set is pre-resolved; nothing here checks whether
        // the dependency is already present.
        dependencySet.add(project.getDependencies().create(embraceSdk));
    }

    /**
     * The Embrace SDK dependency.
     */
    final String embraceSdk;
}
