package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The tag list of an image as the registry V2 API answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record V2TagListResult(String name, List<String> tags)
{
}
