/*
 * Serves Docker Registry v1 image search for one repository. search reads the query, page size and
 * page from the request parameters, delegates to doSearch, and writes the results as a JSON
 * payload. doSearch first counts the matching components to work out page totals, then fetches
 * only the requested page, sorted by name in ascending order. Each hit becomes one entry named
 * host/name:version, where host comes from the request's Host header.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.docker.internal.DockerV1Utility;
import org.sonatype.nexus.repository.docker.internal.V1HandlersSupport;
import org.sonatype.nexus.repository.docker.internal.V1SearchResult;
import org.sonatype.nexus.repository.docker.internal.V1SearchResults;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchResponse;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.search.SortDirection;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Docker Registry API v1 Handlers.
 */
@Component
@Singleton
public class V1Handlers
    extends V1HandlersSupport
{
  /**
   * A single static mapper is shared by all requests and is used only to serialize the result
   * object.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private final SearchService searchService;

  @Inject
  public V1Handlers(@Lazy final SearchService searchService) {
    this.searchService = Preconditions.checkNotNull(searchService);
  }

  /**
   * Searches images by name; sort and order query parameters are not applied.
   */
  public Response search(Context context) throws JsonProcessingException {
    DockerV1Utility.SearchParams params = DockerV1Utility.parseSearchParameters(context.getRequest().getParameters());
    log.debug("[search] query: {} page_size: {} page: {}", params.query(), params.pageSize(), params.page());
    final V1SearchResults searchResults = doSearch(params.query(), params.pageSize(), params.page(),
        context.getRequest().getHeaders().get("Host"), context.getRepository().getName());
    return HttpResponses.ok(new StringPayload(mapper.writeValueAsString(searchResults), "application/json"));
  }

  @VisibleForTesting
  V1SearchResults doSearch(final String query, final int page_size, final int page, final String host, final String repository) {
    List<V1SearchResult> results = new ArrayList<>();
    int numResults = 0;
    int numPages = 0;
    int actualPage = 0;
    // A null query skips both searches and returns an empty list with zero results, zero pages and
    // page reported as min(page, 0).
    if (query != null) {
      SearchRequest request = SearchRequest.builder()
          .repository(repository)
          .searchFilter("attributes.docker.imageName", query)
          .sortField("name")
          .sortDirection(SortDirection.ASC)
          .build();
      long countResponse = searchService.count(request);
      numResults = (int) countResponse;
      // For example, 25 matches with a page size of 10 give ceil(2.5) = 3 pages.
      numPages = (int) Math.ceil((double) numResults / page_size);
      // With zero matches the page count would be 0, which would make actualPage 0 and the offset
      // negative; forcing it to 1 keeps the offset at 0.
      numPages = Math.max(numPages, 1);
      // A page past the end is clamped to the last page: page 5 of 3 becomes page 3, giving offset
      // (3 - 1) * 10 = 20.
      actualPage = Math.min(page, numPages);
      int from = (actualPage - 1) * page_size;

      final SearchRequest searchRequest = SearchRequest.builder()
          .repository(repository)
          .searchFilter("attributes.docker.imageName", query)
          .offset(from)
          .limit(page_size)
          .sortField("name")
          .sortDirection(SortDirection.ASC)
          .build();
      final SearchResponse searchResponse = searchService.search(searchRequest);
      // A null hit list leaves the results empty, but the counts from the earlier count query are
      // still reported.
      if (searchResponse.getSearchResults() != null) {
        results.addAll(
            searchResponse.getSearchResults()
                .stream()
                .map(hit -> new V1SearchResult(0, false,  String.format("%s/%s:%s", host, hit.getName(), hit.getVersion()), false, false, null))
                .toList()
        );
      }
    }
    // When a query is given, the reported page equals actualPage, the clamped value.
    return new V1SearchResults(query, numResults, numPages, Math.min(page, numPages), page_size, results);
  }
}
