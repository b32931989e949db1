/*
 * Turns the NuGet prerelease filter into an equality test on the PRERELEASE search column. It is
 * registered under the prerelease qualifier, which is also the attribute that the NuGet mappings
 * use for their prerelease entry.
 */
package com.telralix.nexus.repository.nuget.internal.search.sql;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContribution;
import org.sonatype.nexus.repository.search.sql.query.syntax.BooleanTerm;
import org.sonatype.nexus.repository.search.sql.query.syntax.Expression;
import org.sonatype.nexus.repository.search.sql.query.syntax.Operand;
import org.sonatype.nexus.repository.search.sql.query.syntax.SqlPredicate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("prerelease")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetIsPreReleaseSqlSearchQueryContribution
    extends ComponentSupport
    implements SqlSearchQueryContribution
{
  public static final String NAME = "prerelease";

  @Override
  public Optional<Expression> createPredicate(final SearchFilter filter) {
    log.debug("Creating predicate for {}", filter);

    // A null filter yields no predicate; the debug line above runs first and so logs null.
    if (filter == null) {
      return Optional.empty();
    }
    // Boolean.valueOf gives true only for the text true in any letter case, so yes, 1 or null all
    // give false and such values search for packages that are not prereleases.
    Boolean value = Boolean.valueOf(filter.getValue());

    return Optional.of(new SqlPredicate(Operand.EQ, SearchField.PRERELEASE, new BooleanTerm(value)));
  }
}
