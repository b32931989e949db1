/*
 * Searches one repository's NuGet components for the V3 API. It browses the repository's
 * components, keeps each one that has an asset whose nuget attributes match every query word, and
 * groups these into packages by lower-cased name. It then returns one page of packages. skip and
 * take arrive as raw text from NugetV3SearchParam and are checked here before any browsing.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * V3 search of this repository's packages: a package matches when each word of the query is part of its id, title,
 * description, tags or authors; pre-releases only when asked. A page (skip, take) counts packages, not versions.
 */
@Component
@Facet.Exposed
@Scope(SCOPE_PROTOTYPE)
public class NugetV3SearchFacet
    extends FacetSupport
{
  private static final int DEFAULT_TAKE = 20;

  private final SearchService searchService;

  private final int maxTake;

  @Autowired
  public NugetV3SearchFacet(
      final SearchService searchService,
      @Value("${nexus.nuget.v3.search.maxBucketSize:250}") final int maxTake)
  {
    this.searchService = searchService;
    this.maxTake = maxTake;
  }

  @SuppressWarnings("unchecked")
  public NugetV3SearchResult search(final NugetV3SearchParam param) {
    int skip = number("skip", param.getSkip(), 0);
    int take = number("take", param.getTake(), DEFAULT_TAKE);
    // A take equal to maxTake is allowed, and maxTake is 250 unless the property sets it; the
    // check runs before the repository is browsed.
    if (take > maxTake) {
      throw new ValidationErrorsException().withError("take", "take must not be more than " + maxTake);
    }
    // The query was trimmed when the parameters were built. So an empty query splits into a single
    // empty word, which every text contains, and every component with a matching asset is kept.
    List<String> words = List.of(param.getQuery().toLowerCase(Locale.ENGLISH).split("\\s+"));
    // Keyed by lower-cased component name, so versions of one id with differing case share a
    // package; insertion order keeps the browse order, which paging relies on.
    Map<String, List<ComponentSearchResult>> packages = new LinkedHashMap<>();
    Iterable<ComponentSearchResult> hits = searchService.browse(SearchRequest.builder()
        .searchFilter("repository_name", getRepository().getName()).build());
    for (ComponentSearchResult hit : hits) {
      for (AssetSearchResult asset : hit.getAssets()) {
        Object nuget = asset.getAttributes().get("nuget");
        if (nuget instanceof Map && matches((Map<String, Object>) nuget, words, param.isPrerelease())) {
          packages.computeIfAbsent(hit.getName().toLowerCase(Locale.ENGLISH), id -> new ArrayList<>()).add(hit);
          // One matching asset is enough; without the break, a component with several matching
          // assets would be added to its package more than once.
          break;
        }
      }
    }
    // skip and take count packages, and then each package's versions are flattened: skip=20,
    // take=10 returns all versions of packages 21 to 30, while take=0 returns none but still the
    // total.
    List<ComponentSearchResult> page = packages.values().stream().skip(skip).limit(take)
        .flatMap(List::stream).toList();
    return new NugetV3SearchResult(page, packages.size());
  }

  private static boolean matches(final Map<String, Object> attributes, final List<String> words,
                                 final boolean prerelease)
  {
    if (!prerelease && Boolean.TRUE.equals(attributes.get("is_prerelease"))) {
      return false;
    }
    // Assets without an id or version never match, even for an empty query.
    if (attributes.get("id") == null || attributes.get("version") == null) {
      return false;
    }
    String text = String.join(" ", String.valueOf(attributes.get("id")), String.valueOf(attributes.get("title")),
        String.valueOf(attributes.get("description")), String.valueOf(attributes.get("tags")),
        String.valueOf(attributes.get("authors"))).toLowerCase(Locale.ENGLISH);
    return words.stream().allMatch(text::contains);
  }

  /**
   * Blank or missing text gives the default and " 5 " gives 5, while "-1", "1.5" or a value beyond
   * int range all end in the same validation error naming the parameter.
   */
  private static int number(final String name, @Nullable final String value, final int defaultValue) {
    if (value == null || value.isBlank()) {
      return defaultValue;
    }
    try {
      int number = Integer.parseInt(value.trim());
      if (number >= 0) {
        return number;
      }
    }
    catch (NumberFormatException e) {
      // reported below
    }
    throw new ValidationErrorsException().withError(name, name + " must be a whole number not below 0: " + value);
  }
}
