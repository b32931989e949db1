/*
 * Turns a NuGet authors search value into tokens and matches each one as a wildcard term. split
 * cuts the text with SPLITTER, escapes loose asterisks and passes the tokens to the inherited
 * getValidTokens, and createMatchTerm then wraps each token.
 */
package com.telralix.nexus.repository.nuget.internal.search.sql;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.sonatype.nexus.repository.search.sql.query.syntax.StringTerm;
import org.sonatype.nexus.repository.search.sql.query.syntax.WildcardTerm;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SQL search query contribution for NuGet authors.
 */
@Component
@Qualifier(NugetAuthorsSqlSearchQueryContribution.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetAuthorsSqlSearchQueryContribution
    extends SqlSearchQueryContributionSupport
{
  public static final String NAME = "attributes.nuget.authors";

  /**
   * A token is either a run of characters other than hyphen, comma, whitespace or double quote, or
   * a quoted span of at least one character; jane-doe, "Ann Lee" yields jane, doe and "Ann Lee".
   */
  private static final String SPLIT_REGEX = "[^-,\\s\"]+|\"[^\"]+\"";

  private static final Pattern SPLITTER = Pattern.compile(SPLIT_REGEX);

  @Override
  protected Stream<String> split(final String value) {
    if (StringUtils.isBlank(value)) {
      return Stream.empty();
    }

    Matcher matcher = SPLITTER.matcher(value);
    Collection<String> matches = new ArrayList<>();
    // Each match goes through maybeTrimQuotes before escaping, and an asterisk already preceded by
    // a backslash is kept, so a*b becomes a\*b while a\*b stays the same.
    while (matcher.find()) {
      // escape asterisks that are not already escaped
      matches.add(maybeTrimQuotes(matcher.group()).replaceAll("(?<!\\\\)\\*", "\\\\*"));
    }
    return getValidTokens(matches).stream();
  }

  @Override
  protected StringTerm createMatchTerm(final boolean exact, final String match) {
    // The exact flag is ignored; every token becomes a WildcardTerm.
    return new WildcardTerm(match);
  }
}
