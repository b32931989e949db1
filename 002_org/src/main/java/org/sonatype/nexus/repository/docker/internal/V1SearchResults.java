package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of the registry V1 search's results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record V1SearchResults(
    @JsonProperty("query") String query,
    @JsonProperty("num_results") int numResults,
    @JsonProperty("num_pages") int numPages,
    @JsonProperty("page") int page,
    @JsonProperty("page_size") int pageSize,
    @JsonProperty("results") List<V1SearchResult> results)
{
}
