package com.telralix.nexus.repository.terraform.internal.hosted;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentQuery;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Generates Terraform module metadata responses with provider constraints.
 */
@Component
public class TerraformModuleMetadataGenerator {

    private static final Logger log = LoggerFactory.getLogger(TerraformModuleMetadataGenerator.class);

    private final ObjectMapper objectMapper;
    private final VersionComparator versionComparator;

    public TerraformModuleMetadataGenerator(
        @Nonnull ObjectMapper objectMapper,
        @Nonnull VersionComparator versionComparator) {
        this.objectMapper = checkNotNull(objectMapper, "objectMapper cannot be null");
        this.versionComparator = checkNotNull(versionComparator, "versionComparator cannot be null");
    }

    /**
     * Generates the module versions JSON response for a given namespace/name/provider.
     *
     * @param repository The hosted repository
     * @param namespace The module namespace
     * @param name The module name
     * @param provider The module provider
     * @return Content object with the versions JSON
     * @throws IOException if JSON serialization fails
     */
    @Nonnull
    public Content generateModuleVersionsJson(
        @Nonnull Repository repository,
        @Nonnull String namespace,
        @Nonnull String name,
        @Nonnull String provider) throws IOException {
        // Arguments are checked before the repository is touched, so a null fails with a
        // NullPointerException naming the argument.
        checkNotNull(repository, "repository cannot be null");
        checkNotNull(namespace, "namespace cannot be null");
        checkNotNull(name, "name cannot be null");
        checkNotNull(provider, "provider cannot be null");

        log.debug("Generating module versions metadata for {}/{}/{}", namespace, name, provider);

        TerraformContentFacet contentFacet = repository.facet(TerraformContentFacet.class);

        // Query all versions for this module
        List<String> versions = queryModuleVersions(contentFacet, namespace, name, provider);

        // Sort versions using VersionComparator (descending)
        List<String> sortedVersions = sortVersions(versions);

        log.debug("Found {} versions for module {}/{}/{}", sortedVersions.size(), namespace, name, provider);

        // Build full JSON response with provider dependencies
        String jsonContent = buildVersionsJson(namespace, name, provider, sortedVersions);

        BytesPayload payload = new BytesPayload(
            jsonContent.getBytes(StandardCharsets.UTF_8),
            "application/json"
        );

        return new Content(payload);
    }

    /**
     * Queries all component versions for a specific module.
     *
     * @param contentFacet The content facet
     * @param namespace The module namespace
     * @param name The module name
     * @param provider The module provider
     * @return List of version strings
     */
    @Nonnull
    private List<String> queryModuleVersions(
        @Nonnull TerraformContentFacet contentFacet,
        @Nonnull String namespace,
        @Nonnull String name,
        @Nonnull String provider) {

        String componentName = namespace + "/" + name + "/" + provider;
        log.debug("Querying components with name: {}", componentName);

        List<String> versions = new ArrayList<>();

        try {
            // Query components by namespace/name/provider
            String filterString = "name = #{filterParams.componentName}";
            Map<String, Object> filterParams = Collections.singletonMap("componentName", componentName);

            // Browse in batches
            int maxCount = 1000;
            // The filtered query is built once and reused for every page; only the continuation
            // token changes between calls.
            FluentQuery<FluentComponent> componentQuery = contentFacet.components()
                .byFilter(filterString, filterParams);

            Continuation<FluentComponent> components = componentQuery.browse(maxCount, null);

            // Paging stops at the first empty page. Components without a version are skipped, and
            // duplicates are kept.
            while (!components.isEmpty()) {
                for (FluentComponent component : components) {
                    String version = component.version();
                    if (version != null) {
                        versions.add(version);
                    }
                }

                // Get the next batch
                components = componentQuery.browse(maxCount, components.nextContinuationToken());
            }
        } catch (Exception e) {
            // Any exception is logged and rethrown, so an incomplete version list is never returned.
            log.warn("Error querying module versions for {}", componentName, e);
            throw new IllegalStateException("Error querying module versions for " + componentName, e);
        }

        return versions;
    }

    /**
     * Sorts versions in descending order using the version comparator.
     *
     * @param versions List of version strings
     * @return Sorted list (newest first)
     */
    @Nonnull
    private List<String> sortVersions(@Nonnull List<String> versions) {
        // An empty list is returned as the same instance, unsorted.
        if (versions.isEmpty()) {
            return versions;
        }

        // The reversed comparator puts the newest version first, and a new list is built.
        return versions.stream()
            .sorted(versionComparator.reversed()) // Reversed for descending order
            .collect(Collectors.toList());
    }

    /**
     * Builds the full JSON response in Terraform registry format with provider dependencies:
     * {
     *   "modules": [{
     *     "source": "namespace/name/provider",
     *     "versions": [{
     *       "version": "x.y.z",
     *       "root": {
     *         "providers": [{
     *           "name": "provider",
     *           "namespace": "",
     *           "source": "",
     *           "version": ">= major.0"
     *         }],
     *         "dependencies": []
     *       },
     *       "submodules": [],
     *       "deprecation": null
     *     }]
     *   }]
     * }
     *
     * @param namespace The module namespace
     * @param name The module name
     * @param provider The provider name (will be used in root.providers)
     * @param versions Sorted list of versions (newest first)
     * @return JSON string
     * @throws IOException if JSON serialization fails
     */
    @Nonnull
    private String buildVersionsJson(
        @Nonnull String namespace,
        @Nonnull String name,
        @Nonnull String provider,
        @Nonnull List<String> versions) throws IOException {

        // Build version objects for this module with full metadata
        List<Map<String, Object>> versionList = versions.stream()
            .map(v -> {
                Map<String, Object> versionEntry = new HashMap<>();
                versionEntry.put("version", v);

                // Build root module structure
                Map<String, Object> root = new HashMap<>();

                // Build provider requirement object
                Map<String, Object> providerEntry = new HashMap<>();
                // The provider path segment becomes the provider name. Its namespace and source
                // are always empty strings.
                providerEntry.put("name", provider);
                providerEntry.put("namespace", "");
                providerEntry.put("source", "");

                // Version constraint in ">= major.0" format
                String providerVersionConstraint = deriveProviderVersionConstraint(v);
                providerEntry.put("version", providerVersionConstraint);

                root.put("providers", Collections.singletonList(providerEntry));
                root.put("dependencies", Collections.emptyList());

                versionEntry.put("root", root);
                versionEntry.put("submodules", Collections.emptyList());
                // HashMap accepts the null value, so deprecation is written as JSON null unless
                // the injected mapper is set to drop nulls.
                versionEntry.put("deprecation", null);

                return versionEntry;
            })
            .collect(Collectors.toList());

        // Build module object with source and versions array
        Map<String, Object> moduleObject = new HashMap<>();
        // The source repeats the namespace/name/provider key used for the query.
        moduleObject.put("source", namespace + "/" + name + "/" + provider);
        moduleObject.put("versions", versionList);

        // Build root response object
        Map<String, Object> response = new HashMap<>();
        response.put("modules", Collections.singletonList(moduleObject));

        return objectMapper.writeValueAsString(response);
    }

    /**
     * Derives a provider version constraint from the module version.
     * Strategy: Use ">= major.0" format (e.g., module 4.8.1 -> provider ">= 4.0")
     *
     * @param moduleVersion The module version string (e.g., "4.8.1")
     * @return Provider version constraint (e.g., ">= 4.0"), or empty if none can be derived
     */
    @Nonnull
    private String deriveProviderVersionConstraint(@Nonnull String moduleVersion) {
        // The annotation is not enforced at runtime, so null and "" both yield no constraint.
        if (moduleVersion == null || moduleVersion.isEmpty()) {
            return "";
        }

        try {
            // Split by dots to get version components
            String[] versionParts = moduleVersion.split("\\.");

            // Check for empty array (can happen with malformed version strings)
            if (versionParts.length == 0) {
                return "";
            }

            // Use major version for constraint (first component)
            String majorVersion = versionParts[0];

            // Drop everything from the first non-digit on (e.g., "4-beta" -> "4")
            majorVersion = majorVersion.replaceAll("[^0-9].*$", "");

            // A major part with no leading digit, e.g. "v1.2.0", yields no constraint.
            if (majorVersion.isEmpty()) {
                return "";
            }

            // "4.8.1" -> ">= 4.0"
            return ">= " + majorVersion + ".0";

        } catch (Exception e) {
            // Returning "" keeps one odd version from failing the whole response.
            log.warn("Failed to derive provider version constraint from module version: {}", moduleVersion, e);
            return "";
        }
    }
}
