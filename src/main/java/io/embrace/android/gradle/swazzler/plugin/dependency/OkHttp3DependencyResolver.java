package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * This class handles the resolving of the okhttp3 dependency.
 */
public class OkHttp3DependencyResolver extends DependencyResolver {

    /**
     * Constructs a new {@link OkHttp3DependencyResolver} instance.
     *
     * @param configStore
     * @throws ConfigStoreException
     */
    public OkHttp3DependencyResolver(ConfigStore configStore) throws ConfigStoreException {
        super(configStore);
        // Same coordinate format as the core SDK, built once, e.g. "a.b:okhttp3:1.0". A missing
        // value is formatted as "null".
        this.embraceOkHttp3Sdk = String.format("%s:%s:%s",
                (String) configStore.get("embrace", "libraries", "okhttp3", "group"),
                (String) configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                (String) configStore.get("embrace", "libraries", "okhttp3", "version"));
    }

    /**
     * Add the embrace-okhttp3 dependency to {@code dependencySet} if applicable.
     *
     * @param project
     * @param dependencySet
     */
    @Override
    public void onPreResolve(Project project, DependencySet dependencySet) {
        // Adds the library once, even if several declared dependencies match, because anyMatch
        // stops at the first hit. If no okhttp dependency is declared, nothing is added.
        if (dependencySet.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {
            dependencySet.add(project.getDependencies().create(embraceOkHttp3Sdk));
        }
    }

    /**
     * Determines whether or not the dependency specified by {@code dependency} should prompt the addition of {@code embrace-okhttp3}.
     *
     * @param dependency
     * @return
     */
    static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
        String version = dependency.getVersion();
        // Group and name must match exactly, and a blank version never triggers. The pattern
        // rejects versions below 3.3, e.g. "2.7.5" and "3.2.0" are unsupported, while "3.3.0",
        // "3.10.0" and "4.9.0" trigger the addition.
        return OKHTTP3_GROUP_ID.equals(dependency.getGroup()) &&
                OKHTTP3_ARTIFACT_ID.equals(dependency.getName()) &&
                !StringUtils.isBlank(version) &&
                !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    /**
     * The embrace-okhttp3 dependency.
     */
    final String embraceOkHttp3Sdk;

    /**
     * The group id for the okhttp3 dependency.
     */
    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";

    /**
     * The artifact id for the okhttp3 dependency.
     */
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";

    /**
     * A matcher pattern used to evaluate a dependency's version; the matched versions are unsupported.
     */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
}
