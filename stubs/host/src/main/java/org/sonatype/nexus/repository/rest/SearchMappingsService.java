/*
 * Stand-in for the host's search API: the search mappings of every format and plugin.
 */
package org.sonatype.nexus.repository.rest;

import java.util.List;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Component;

@Component
public class SearchMappingsService
{
  private final List<SearchMappings> searchMappings;

  public SearchMappingsService(final List<SearchMappings> searchMappings) {
    this.searchMappings = searchMappings;
  }

  public Iterable<SearchMapping> getAllMappings() {
    return searchMappings.stream()
        .flatMap(mappings -> StreamSupport.stream(mappings.get().spliterator(), false))
        .toList();
  }
}
