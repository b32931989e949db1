/*
 * Finds the manifest paths in one repository whose assets carry a given content digest. A single
 * browse request filtered on the digest attribute returns matching components with their assets
 * included. For each component, the support class picks the asset whose digest matches, and the
 * collected paths are then narrowed to the manifests of the given namespace. Prototype scope gives
 * each injection point its own instance.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerAssetSearchSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Provides search for manifest assets by content digest.
 */
@Component
@Scope("prototype")
public class DockerAssetSearch extends DockerAssetSearchSupport {

  private final SearchService searchService;

  @Inject
  public DockerAssetSearch(final SearchService searchService) {
    this.searchService = Preconditions.checkNotNull(searchService);
  }

  @Nullable
  public Set<String> findByContentDigest(
      final DockerDigest digest,
      final String namespace,
      final String repositoryName)
  {
    // The TreeSet removes duplicate paths from different components; the final collect produces a
    // plain set, so the sorted order is not kept.
    Set<String> manifests = new TreeSet<>();
    SearchRequest request = SearchRequest.builder()
        .searchFilter("assets.attributes.docker.content_digest", digest.toString())
        .repository(repositoryName)
        .disableAuthorization()
        .includeAssets()
        .build();
    Iterable<ComponentSearchResult> componentSearchResults = searchService.browse(request);
    for (ComponentSearchResult componentSearchResult : componentSearchResults) {
      AssetSearchResult matchingAssets =
          getSearchAssetMatchingContentDigest(componentSearchResult, digest);
      // A component with no asset matching the digest adds nothing.
      if (matchingAssets != null) {
        manifests.add(matchingAssets.getPath());
      }
    }
    // The prefix check keeps only manifests under this namespace; for namespace "library/alpine",
    // a path must start with "/v2/library/alpine/manifests/". If nothing matches, the result is an
    // empty set.
    return manifests.stream().filter(s -> s.startsWith("/v2/" + namespace + "/manifests/"))
        .collect(Collectors.toSet());
  }
}
