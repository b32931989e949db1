/*
 * Supplies the SQL search query contribution for the tags field, changing only how a query value
 * is split into tokens.
 */
package com.telralix.nexus.tags.search;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Qualifier(TagsSearchMappings.TAGS)
@Singleton
public class TagSqlSearchQueryContribution
    extends SqlSearchQueryContributionSupport
{
  @Override
  protected Stream<String> split(final String value) {
    // Null, empty or whitespace-only values give no tokens. Any other value is handed to
    // getValidTokens whole, as a single-item list, rather than being split on separators.
    if (StringUtils.isBlank(value)) {
      return Stream.empty();
    }
    return getValidTokens(List.of(value)).stream();
  }
}
