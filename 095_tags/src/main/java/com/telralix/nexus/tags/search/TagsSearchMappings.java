/*
 * Publishes the single search mapping for component tags, linking the "tag" alias to the tags
 * attribute and the SQL tags search field.
 */
package com.telralix.nexus.tags.search;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Qualifier(TagsSearchMappings.TAGS)
@Singleton
public class TagsSearchMappings
    extends ComponentSupport
    implements SearchMappings
{
  /**
   * Serves as the Spring qualifier here and on the SQL query contribution. It is also the
   * annotation key that the resource extension reads from search hits.
   */
  static final String TAGS = "tags";

  /**
   * The list is immutable, so the same instance can be returned to every caller.
   */
  private static final List<SearchMapping> MAPPINGS = List.of(
      new SearchMapping("tag", TAGS, "Component tag", SearchField.TAGS)
  );

  public Iterable<SearchMapping> get() {
    return MAPPINGS;
  }
}
