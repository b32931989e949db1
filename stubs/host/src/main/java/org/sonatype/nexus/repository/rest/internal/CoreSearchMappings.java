/*
 * Stand-in for the host's search mappings of the attributes every component has.
 */
package org.sonatype.nexus.repository.rest.internal;

import java.util.List;

import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("default")
public class CoreSearchMappings
    implements SearchMappings
{
  /**
   * Only these six parameters are mapped here; the host's core mappings also cover checksum
   * parameters such as sha1 and md5.
   */
  private static final List<SearchMapping> MAPPINGS = List.of(
      new SearchMapping("q", "keyword", "Query by keyword", SearchField.KEYWORDS),
      new SearchMapping("repository", "repository_name", "Repository name", SearchField.REPOSITORY_NAME),
      new SearchMapping("format", "format", "Query by format", SearchField.FORMAT),
      new SearchMapping("group", "namespace", "Component group", SearchField.NAMESPACE),
      new SearchMapping("name", "name", "Component name", SearchField.NAME),
      new SearchMapping("version", "version", "Component version", SearchField.VERSION));

  @Override
  public Iterable<SearchMapping> get() {
    return MAPPINGS;
  }
}
