/*
 * Builds the search predicate for the NuGet id by trimming the filter value and then delegating to
 * the inherited predicate logic, which matches with wildcard terms. NAME equals the nuget.id alias
 * in NugetSearchMappings.
 */
package com.telralix.nexus.repository.nuget.internal.search.sql;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.sonatype.nexus.repository.search.sql.query.syntax.Expression;
import org.sonatype.nexus.repository.search.sql.query.syntax.StringTerm;
import org.sonatype.nexus.repository.search.sql.query.syntax.WildcardTerm;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(NugetIdSqlSearchQueryContribution.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetIdSqlSearchQueryContribution
    extends SqlSearchQueryContributionSupport
{
  public static final String NAME = "nuget.id";

  @Override
  public Optional<Expression> createPredicate(final SearchFilter searchFilter) {
    String value = searchFilter.getValue();
    // A non-blank value such as "  My.Package " is replaced by a new filter with the same property
    // and the value "My.Package".
    if (StringUtils.isNotBlank(value)) {
      // search with surrounding whitespace removed
      return super.createPredicate(new SearchFilter(searchFilter.getProperty(), value.trim()));
    }
    // Blank or null values skip the trim and reach the superclass unchanged.
    return super.createPredicate(searchFilter);
  }

  @Override
  protected StringTerm createMatchTerm(final boolean exact, final String match) {
    // Ignores exact, so id lookups always use a WildcardTerm.
    return new WildcardTerm(match);
  }
}
