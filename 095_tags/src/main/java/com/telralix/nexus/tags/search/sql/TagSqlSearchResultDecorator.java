/*
 * Copies the tags stored with a SQL search hit onto the component search result, as an annotation
 * keyed "tags".
 */
package com.telralix.nexus.tags.search.sql;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.sql.SearchResult;
import org.sonatype.nexus.repository.search.sql.SqlSearchResultDecorator;
import org.springframework.stereotype.Component;

@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@Component
public class TagSqlSearchResultDecorator
    implements SqlSearchResultDecorator
{
  @Override
  public void updateComponent(final ComponentSearchResult component, final SearchResult searchResult) {
    List<String> tags = searchResult.tags();
    // A null or empty tag list adds no annotation, so results without tags carry no "tags" key
    // rather than an empty list.
    if (CollectionUtils.isNotEmpty(tags)) {
      component.addAnnotation("tags", tags);
    }
  }
}
