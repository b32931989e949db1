package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image found by the registry V1 search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record V1SearchResult(
    @JsonProperty("star_count") int starCount,
    @JsonProperty("is_official") boolean official,
    @JsonProperty("name") String name,
    @JsonProperty("is_trusted") boolean trusted,
    @JsonProperty("is_automated") boolean automated,
    @JsonProperty("description") String description)
{
}
