/*
 * Merges NuGet v3 search responses collected from group members into one response for the group.
 * mergeResponse counts the distinct package ids across all member responses as the total hit
 * count. mergeSearchResults then points each result's registration URLs at the group's
 * registration service and folds results sharing an id into one. Skip and take are applied to the
 * merged list, not to the individual member lists.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.SearchResponse;
import com.telralix.nexus.repository.nuget.v3.models.SearchResult;
import com.telralix.nexus.repository.nuget.v3.models.SearchResultVersion;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Facet.Exposed
@Scope(SCOPE_PROTOTYPE)
public class NugetV3GroupSearchFacet
    extends FacetSupport
{
  /**
   * The greedy first group makes group 2 the second-to-last path segment and group 3 the last
   * segment ending in .json; for example .../registration/foo/index.json yields foo and
   * index.json.
   */
  private static final Pattern REGISTRATION_URL_PATTERN = Pattern.compile("(.+)/(.+)/(.+\\.json)");

  public SearchResponse mergeResponse(
      final List<Pair<String, SearchResponse>> responses,
      final int skip,
      final int take) throws IOException
  {
    ServiceIndex serviceIndex = facet(NugetV3ServiceIndexFacet.class).getServiceIndex();

    // Counted before skip and take: members returning ids [x, y] and [y, z] give 3 hits whatever
    // page is returned.
    long totalHits = responses.stream()
        .flatMap(pair -> pair.getValue().getData().stream())
        .map(SearchResult::getId)
        .distinct()
        .count();

    List<SearchResult> searchResults = mergeSearchResults(responses, serviceIndex, skip, take);

    SearchResponse searchResponse = new SearchResponse();

    searchResponse.setTotalHits(totalHits);
    searchResponse.setData(searchResults);

    return searchResponse;
  }

  @VisibleForTesting
  protected List<SearchResult> mergeSearchResults(
      final List<Pair<String, SearchResponse>> searchResponses,
      final ServiceIndex serviceIndex,
      final int skip,
      final int take)
  {
    // Keyed by id in a LinkedHashMap, results keep first-seen order across members in list order,
    // and on a duplicate id mergeVersions keeps the earlier result. With [x, y] and [y, z], skip 1
    // and take 1 return [y] carrying the versions from both members.
    return searchResponses.stream()
        .flatMap(searchResult -> searchResult.getValue().getData().stream())
        .map(searchResult -> rewriteRegistrationInSearchResult(serviceIndex, searchResult))
        .collect(Collectors.toMap(SearchResult::getId, Function.identity(), this::mergeVersions, LinkedHashMap::new))
        .values()
        .stream()
        .skip(skip)
        .limit(take)
        .collect(Collectors.toList());
  }

  /**
   * Mutates the result in place, rewriting the package registration and every version id; because
   * this runs before merging, the duplicate check in mergeVersions compares rewritten ids.
   */
  private SearchResult rewriteRegistrationInSearchResult(
      final ServiceIndex serviceIndex,
      final SearchResult searchResult)
  {
    String remoteUrl = searchResult.getRegistration();
    String registrationUrl = createRegistrationUrlGroup(getRepository().getName(), remoteUrl, serviceIndex);
    searchResult.setRegistration(registrationUrl);

    searchResult.getVersions().forEach(version -> {
      String versionRemoteUrl = version.getId();
      String versionRegistrationUrl =
          createRegistrationUrlGroup(getRepository().getName(), versionRemoteUrl, serviceIndex);
      version.setId(versionRegistrationUrl);
    });

    return searchResult;
  }

  /**
   * Keeps every other field of v1 and replaces its versions with both lists concatenated and
   * de-duplicated by SearchResultVersion equality, keeping the first occurrence.
   */
  private SearchResult mergeVersions(
      final SearchResult v1,
      final SearchResult v2)
  {
    List<SearchResultVersion> mergedVersions = 
        Stream.concat(v1.getVersions().stream(), v2.getVersions().stream())
            .distinct()
            .collect(Collectors.toList());
    
    v1.setVersions(mergedVersions);
      
    return v1;
  }

  private String createRegistrationUrlGroup(
      final String repositoryName,
      final String remoteUrl,
      final ServiceIndex serviceIndex)
  {
    // A null or blank registration yields null, so an absent link stays absent.
    if (StringUtils.isBlank(remoteUrl)) {
      return null;
    }

    Matcher matcher = REGISTRATION_URL_PATTERN.matcher(remoteUrl);
    if (matcher.find()) {
      String suffix = matcher.group(2);
      String extension = matcher.group(3);

      // The first resource named RegistrationsBaseUrl in the group's own service index becomes the
      // new base, joined with the package segment and the file name.
      Optional<ServiceResource> registrationService =
          serviceIndex.getResourcesByName("RegistrationsBaseUrl").stream().findFirst();
      if (registrationService.isPresent()) {
        return joinPath(
            registrationService.get().getId(),
            suffix,
            extension);
      }
    }
    // Reached when the URL does not match the pattern or the group index has no such resource; the
    // member's URL is then returned unchanged.
    log.debug("Unable to rewrite registration URL for: {} on repository: {}. No service found for registration URL: {}",
        remoteUrl, repositoryName, remoteUrl);
    return remoteUrl;
  }
}
