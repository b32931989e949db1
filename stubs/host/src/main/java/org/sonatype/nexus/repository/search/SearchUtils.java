/*
 * Stand-in for the host's search helpers: the criteria of a search request's query parameters, a parameter named
 * as a search mapping's alias standing for the mapping's attribute (other parameters keep their name).
 */
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriInfo;

import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappingsService;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.springframework.stereotype.Component;

@Component
public class SearchUtils
{
  private static final Set<String> NOT_CRITERIA = Set.of("continuationToken", "sort", "direction");

  private final SearchMappingsService searchMappingsService;

  public SearchUtils(final SearchMappingsService searchMappingsService) {
    this.searchMappingsService = searchMappingsService;
  }

  public List<SearchFilter> getSearchFilters(final UriInfo uriInfo) {
    Map<String, String> attributes = new HashMap<>();
    for (SearchMapping mapping : searchMappingsService.getAllMappings()) {
      attributes.put(mapping.getAlias(), mapping.getAttribute());
    }
    List<SearchFilter> filters = new ArrayList<>();
    uriInfo.getQueryParameters().forEach((name, values) -> {
      if (!NOT_CRITERIA.contains(name)) {
        filters.add(new SearchFilter(attributes.getOrDefault(name, name), String.join(" ", values)));
      }
    });
    return filters;
  }
}
