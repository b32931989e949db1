/*
 * Turns component search hits from a hosted NuGet repository into one search response, grouping
 * assets by their NuGet id. Each asset's "nuget" attribute map adds a version entry to the result
 * for its id. The summary fields of that result come from whichever asset has the highest version
 * seen so far. The LinkedHashMap keeps results in first-seen id order, and the reported total is
 * the caller's count, not the number of grouped results.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.google.common.collect.Lists;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsUtils;
import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;
import com.telralix.nexus.repository.nuget.v3.models.SearchResult;
import com.telralix.nexus.repository.nuget.v3.models.SearchResultVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;

public class NugetV3HostedSearchResponseProcessor
{
  private NugetV3HostedSearchResponseProcessor() {
    // Utility Class
  }

  /**
   * Expects every asset to carry a "nuget" attribute map. The id and version read from it decide
   * both the grouping key and whether the summary is replaced.
   */
  public static SearchResponse process(final String repositoryUrl, final List<ComponentSearchResult> hits, final long totalCount) {
    // maintain the order of IDs as returned by the indexer
    final Map<String, SearchResult> searchResultMap = new LinkedHashMap<>();

    // sometimes the indexer will have multiple assets for a component;
    // we only care about summary values of the most recent version
    for (final ComponentSearchResult searchHit : hits) {
      for (final AssetSearchResult asset : searchHit.getAssets()) {
        final Map<String, Object> attributes = asset.getAttributes();
        final Map<String, Object> assetNugetAttributes = (Map<String, Object>) attributes.get("nuget");
        final String id = (String) assetNugetAttributes.get("id");
        // A new result starts with an empty versions list because populateSearchResultVersion
        // appends to it without checking.
        final SearchResult searchResult = searchResultMap.computeIfAbsent(
            id, key -> {
              final SearchResult next = new SearchResult();
              next.setVersions(new ArrayList<>());
              return next;
            }
        );
        populateSearchResultVersion(repositoryUrl, searchResult, assetNugetAttributes);
        final String version = (String) assetNugetAttributes.get("version");
        final String searchResultVersion = searchResult.getVersion();

        // Worked example: assets for id Foo at 1.0.0 and then 2.0.0. The first sees a null version
        // and fills the summary from 1.0.0; the second compares 2.0.0 above 1.0.0 and overwrites
        // it. In the reverse order the 1.0.0 asset compares lower and leaves the 2.0.0 summary in
        // place. Both orders end with two version entries.
        if (searchResultVersion == null ||
              VersionComparator.INSTANCE.compare(version, searchResultVersion) > 0) {
          populateRequiredFields(repositoryUrl, assetNugetAttributes, searchResult);
        }
      }
    }

    // now extract the search result summaries, in ID order
    final List<SearchResult> data = Lists.newArrayList(searchResultMap.values());
    final SearchResponse searchResponse = new SearchResponse();

    // The total is the count passed in, which can differ from data.size() because several hits
    // with one id merge into one result.
    searchResponse.setTotalHits(totalCount);
    searchResponse.setData(data);
    return searchResponse;
  }

  /**
   * Adds one version entry per asset and skips assets that lack an id or a version. Entries are
   * not de-duplicated, so two assets of the same version add two entries. Each entry's id is the
   * registration leaf URL built from the lowercased package id.
   */
  private static void populateSearchResultVersion(final String repositoryUrl,
                                                  final SearchResult searchResult,
                                                  final Map<String, Object> assetNugetAttributes) {
    final String id = (String) assetNugetAttributes.get("id");
    final String version = (String) assetNugetAttributes.get("version");

    if (StringUtils.isEmpty(id) || StringUtils.isEmpty(version)) {
      return;
    }

    final SearchResultVersion resultVersion = new SearchResultVersion();

    resultVersion.setVersion(version);
    resultVersion.setDownloads(0L);
    resultVersion.setId(NugetRegistrationsUtils.registrationPageLeafId(repositoryUrl, id.toLowerCase(), version));
    searchResult.getVersions().add(resultVersion);
  }

  private static void populateRequiredFields(final String repositoryUrl,
                                             final Map<String, Object> assetNugetAttributes,
                                             final SearchResult searchResult) {
    final String id = (String) assetNugetAttributes.get("id");
    final String version = (String) assetNugetAttributes.get("version");

    // With no id the summary, including its version, stays unset. A later asset of the same id
    // therefore still sees a null version and fills the summary.
    if (StringUtils.isEmpty(id)) {
      return;
    }

    searchResult.setId(id);
    searchResult.setVersion(version);
    searchResult.setDescription((String) assetNugetAttributes.get("description"));

    String authors = (String) assetNugetAttributes.get("authors");
    // Authors is a single stored string, wrapped as a one-element list rather than split. When it
    // is empty, authors set from an earlier lower-version asset remain.
    if (StringUtils.isNotEmpty(authors)) {
      searchResult.setAuthors(Collections.singletonList(authors));
    }

    searchResult.setIconUrl((String) assetNugetAttributes.get("icon_url"));
    searchResult.setLicenseUrl((String) assetNugetAttributes.get("license_url"));
    searchResult.setProjectUrl((String) assetNugetAttributes.get("project_url"));
    searchResult.setSummary((String) assetNugetAttributes.get("summary"));

    // This attribute is stored as a string
    String tags = (String) assetNugetAttributes.get("tags");
    // Tags are parsed only when non-empty; otherwise tags copied from an earlier lower-version
    // asset stay on the result.
    if (StringUtils.isNotEmpty(tags)) {
      searchResult.setTags(NugetRegistrationsUtils.parseTags(tags));
    }

    searchResult.setTitle((String) assetNugetAttributes.get("title"));
    // The registration parent is built from the lowercased id, the same lowercasing used for the
    // version leaf ids.
    String registrationPageParent = NugetRegistrationsUtils.registrationPageParent(repositoryUrl, id.toLowerCase());
    searchResult.setRegistration(registrationPageParent);

    // Set Values that are required for the response, but are not present in the index
    searchResult.setTotalDownloads(0L);
    searchResult.setVerified(false);
  }
}
