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
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Generates Terraform module metadata responses.
 */
@Component
public class ModuleMetadataGenerator {

    private static final Logger log = LoggerFactory.getLogger(ModuleMetadataGenerator.class);

    private final ObjectMapper objectMapper;
    private final VersionComparator versionComparator;

    public ModuleMetadataGenerator(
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

        // Build JSON response
        String jsonContent = buildVersionsJson(sortedVersions);

        // The JSON is encoded as UTF-8 here, so the payload size is the byte count, not the
        // character count.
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

        // The filter matches this exact name, e.g. "hashicorp/consul/aws", so all three segments
        // must match the stored component name.
        String componentName = namespace + "/" + name + "/" + provider;
        log.debug("Querying components with name: {}", componentName);

        List<String> versions = new ArrayList<>();

        try {
            // Query components by namespace/name/provider
            String filterString = "name = #{filterParams.componentName}";
            // The key must match the placeholder filterParams.componentName in the filter string.
            Map<String, Object> filterParams = Collections.singletonMap("componentName", componentName);

            // Browse in batches
            int maxCount = 1000;
            // A null token starts at the first page; each page holds at most 1000 components.
            Continuation<FluentComponent> components = contentFacet.components()
                .byFilter(filterString, filterParams)
                .browse(maxCount, null);

            // Paging stops at the first empty page. Each later page rebuilds the filtered query
            // and passes the previous page's continuation token. Components without a version are
            // skipped, and duplicates are kept.
            while (!components.isEmpty()) {
                for (FluentComponent component : components) {
                    String version = component.version();
                    if (version != null) {
                        versions.add(version);
                    }
                }

                // Get the next batch
                components = contentFacet.components()
                    .byFilter(filterString, filterParams)
                    .browse(maxCount, components.nextContinuationToken());
            }
        } catch (Exception e) {
            // Any exception is logged and rethrown, so the caller gets an error rather than an
            // empty or partial list.
            log.warn("Error querying module versions for {}", componentName, e);
            throw e;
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

        // The reversed comparator puts the newest version first. Equal versions stay in the
        // result, and a new list is built.
        return versions.stream()
            .sorted(versionComparator.reversed()) // Reversed for descending order
            .collect(Collectors.toList());
    }

    /**
     * Builds the JSON response in Terraform module versions format.
     *
     * @param versions Sorted list of versions (newest first)
     * @return JSON string
     * @throws IOException if JSON serialization fails
     */
    @Nonnull
    private String buildVersionsJson(@Nonnull List<String> versions) throws IOException {
        // Build version objects
        List<Map<String, String>> versionList = versions.stream()
            .map(v -> Collections.singletonMap("version", v))
            .collect(Collectors.toList());

        // Build module object with versions array
        Map<String, Object> moduleObject = new HashMap<>();
        // Shape: {"modules":[{"versions":[{"version":"2.0.0"},{"version":"1.0.0"}]}]}. With no
        // versions this becomes "versions": [].
        moduleObject.put("versions", versionList);

        // Build root response object
        Map<String, Object> response = new HashMap<>();
        response.put("modules", Collections.singletonList(moduleObject));

        return objectMapper.writeValueAsString(response);
    }
}
