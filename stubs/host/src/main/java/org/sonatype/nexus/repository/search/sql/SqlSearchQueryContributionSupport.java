/*
 * Stand-in for the host's search query contributions: how the value of a search criterion is split into tokens
 * (by default at white space), each token matching a stored value wholly or with '*' as wildcard, case aside.
 * A contribution bean qualified by a search attribute serves that attribute.
 */
package org.sonatype.nexus.repository.search.sql;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.repository.search.sql.query.syntax.Expression;
import org.sonatype.nexus.repository.search.sql.query.syntax.Operand;
import org.sonatype.nexus.repository.search.sql.query.syntax.SqlPredicate;
import org.sonatype.nexus.repository.search.sql.query.syntax.StringTerm;
import org.sonatype.nexus.repository.search.sql.query.syntax.WildcardTerm;

public abstract class SqlSearchQueryContributionSupport
    extends ComponentSupport
    implements SqlSearchQueryContribution
{
  protected Stream<String> split(final String value) {
    return value == null ? Stream.empty() : getValidTokens(Arrays.asList(value.split("\\s+"))).stream();
  }

  /**
   * The criterion's tokens as terms one of which a stored value must match (no tokens: no predicate).
   */
  @Override
  public Optional<Expression> createPredicate(final SearchFilter searchFilter) {
    List<StringTerm> terms = split(searchFilter.getValue())
        .map(token -> createMatchTerm(token.startsWith("\"") && token.endsWith("\"") && token.length() > 1,
            maybeTrimQuotes(token)))
        .toList();
    return terms.isEmpty() ? Optional.empty()
        : Optional.of(new SqlPredicate(Operand.ANY, null, terms.toArray(new StringTerm[0])));
  }

  protected StringTerm createMatchTerm(final boolean exact, final String match) {
    return !exact && match.contains("*") ? new WildcardTerm(match) : new StringTerm(match);
  }

  /**
   * The token without the double quotes around it, if it has them.
   */
  protected String maybeTrimQuotes(final String token) {
    return token.length() > 1 && token.startsWith("\"") && token.endsWith("\"")
        ? token.substring(1, token.length() - 1) : token;
  }

  /**
   * The tokens with their outer white space taken off, blank ones left out.
   */
  protected List<String> getValidTokens(final List<String> tokens) {
    return getValidTokens((Collection<String>) tokens);
  }

  protected List<String> getValidTokens(final Collection<String> tokens) {
    return tokens.stream().map(String::trim).filter(token -> !token.isEmpty()).toList();
  }

  /**
   * Whether the criterion's value matches one of the stored values, or one of their tokens (a value with no tokens
   * matches all).
   */
  public boolean matches(final String value, final Collection<String> storedValues) {
    List<Pattern> patterns = split(value)
        .map(token -> Pattern.compile(Arrays.stream(token.split("\\*", -1)).map(Pattern::quote)
            .reduce((a, b) -> a + ".*" + b).orElse(""), Pattern.CASE_INSENSITIVE))
        .toList();
    return patterns.isEmpty() || patterns.stream().anyMatch(pattern -> storedValues.stream()
        .flatMap(stored -> Stream.concat(Stream.of(stored), split(stored)))
        .anyMatch(stored -> pattern.matcher(stored).matches()));
  }
}
