package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.view.ContentTypes.APPLICATION_JSON;

/**
 * Handler to process {@code GET /v1/search} requests for group repositories.
 * <p>
 * Aggregates V1 search results from all member repositories with deduplication
 * by repository name and sorting by star count.
 */
@Component
@Singleton
public class V1GroupSearchHandler
    extends GroupHandler
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Dispatches the request to all member repositories and aggregates their responses.
   * <p>
   * Search results are deduplicated by repository name and sorted by star count
   * (descending), then by name.
   */
  @Override
  protected Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    Repository repository = context.getRepository();
    GroupFacet groupFacet = repository.facet(GroupFacet.class);
    // The client's paging values are read here, before overrideSearchParameters replaces them.
    DockerV1Utility.SearchParams searchParams = DockerV1Utility.parseSearchParams(context.getRequest().getParameters());
    String query = searchParams.query();
    int pageSize = searchParams.pageSize();
    int page = searchParams.page();

    // Each member is asked for its first 100 results, so the group can page over the merged list
    // itself; hits past 100 in a member are never seen.
    overrideSearchParameters(context.getRequest().getParameters());

    LinkedHashMap<Repository, Response> responses = getAll(context, groupFacet.members(), dispatched);
    // Non-OK member responses are dropped; the LinkedHashMap keeps member order for deduplication.
    Map<Repository, Response> okResponses = responses.entrySet().stream()
        .filter(e -> e.getValue().getStatus().getCode() == HttpStatus.OK)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

    if (okResponses.isEmpty()) {
      // When no member answers OK, the reply is an empty result (page 1 of 1), not an error.
      V1SearchResults emptySearchResults = new V1SearchResults(query, 0, 1, 1, pageSize, new ArrayList<>());
      return HttpResponses.ok(new StringPayload(MAPPER.writeValueAsString(emptySearchResults), APPLICATION_JSON));
    }

    log.debug("Merging search results from {} repositories", okResponses.size());
    List<V1SearchResults> allSearchResults = mergeSearchResults(okResponses, log);

    V1SearchResults result = aggregateSearchResults(allSearchResults, query, pageSize, page);
    return HttpResponses.ok(new StringPayload(MAPPER.writeValueAsString(result), APPLICATION_JSON));
  }

  /**
   * Reads the search results from each response with JSON content in the okResponses map.
   */
  private static List<V1SearchResults> mergeSearchResults(
      final Map<Repository, Response> okResponses,
      final Logger log)
  {
    return okResponses.entrySet().stream()
        .filter(entry -> isValidJsonResponse(entry, log))
        .map((entry) -> {
          try (InputStream inputStream = entry.getValue().getPayload().openInputStream()) {
            return MAPPER.readValue(inputStream, V1SearchResults.class);
          }
          catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        })
        .collect(Collectors.toList());
  }

  /**
   * Aggregates search results from multiple repositories into a single V1SearchResults.
   * Results are deduplicated by repository name and sorted by star count (descending),
   * then alphabetically by name.
   *
   * @param searchResults Individual search results from each repository
   * @param query The original search query
   * @param pageSize The page size
   * @param page The requested page (1-indexed)
   * @return Aggregated search results
   */
  static V1SearchResults aggregateSearchResults(
      final List<V1SearchResults> searchResults,
      final String query,
      final int pageSize,
      final int page)
  {
    // The predicate holds state and is built fresh for each call. Deduplication happens before
    // sorting, so for a repeated name the earliest member's entry wins, not the one with the most
    // stars.
    Predicate<V1SearchResult> distinctByKey = distinctByKey(V1SearchResult::name);

    final List<V1SearchResult> allResults = searchResults.stream()
        .flatMap(results -> results.results().stream())
        .filter(distinctByKey)
        .sorted(Comparator.comparingInt(V1SearchResult::starCount).reversed().thenComparing(V1SearchResult::name))
        .collect(Collectors.toList());

    int size = allResults.size();
    int numPages = getNumPages(pageSize, size);
    int actualPage = Math.min(page, numPages);
    // Worked example: 25 results with pageSize 10 give 3 pages; a request for page 5 is clamped to
    // page 3, so from is 20 and results 20-24 are returned.
    int from = (actualPage - 1) * pageSize;
    return new V1SearchResults(query, size, numPages, actualPage, pageSize, getPaginatedResults(pageSize, allResults, from, size));
  }

  protected static Predicate<V1SearchResult> distinctByKey(Function<V1SearchResult, String> keyExtractor) {
    // HashSet is not thread-safe, so the predicate must only be used on a sequential stream.
    Set<String> seen = new HashSet<>();
    return t -> seen.add(keyExtractor.apply(t));
  }

  private static int getNumPages(final int pageSize, final double size){
    // size is a double so the division keeps its fraction: 25 / 10.0 = 2.5 rounds up to 3. Zero
    // results still count as one page.
    int numPages = (int) Math.ceil(size / pageSize);
    return numPages > 0 ? numPages : 1;
  }

  private static List<V1SearchResult> getPaginatedResults(final int pageSize, final List<V1SearchResult> allResults, final int from, final int size){
    // An empty list is returned as is rather than sliced.
    if (!allResults.isEmpty()) {
      return allResults.subList(from, Math.min(from + pageSize, size));
    }
    else {
      return allResults;
    }
  }

  private static void overrideSearchParameters(final Parameters parameters) {
    // Removing first drops every existing value, so each key ends up with exactly one value.
    parameters.remove("n");
    parameters.remove("page");
    parameters.set("n", "100");
    parameters.set("page", "1");
  }

  /**
   * Validates that the response contains valid JSON content.
   */
  static boolean isValidJsonResponse(final Map.Entry<Repository, Response> entry, final Logger log) {
    Response response = entry.getValue();
    String contentType = response.getPayload().getContentType();
    // contains() also accepts values with parameters, such as "application/json; charset=utf-8".
    if (contentType != null && contentType.contains(APPLICATION_JSON)) {
      return true;
    }

    log.warn("Excluding search result from repository '{}' - unexpected content-type: {}",
        entry.getKey().getName(), contentType);
    return false;
  }
}
