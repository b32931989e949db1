/*
 * Stand-in for the host's search query contributions: how the value of a search criterion is split into tokens
 * (by default at white space), each token matching a stored value wholly or with '*' as wildcard, case aside.
 * A contribution bean qualified by a search attribute serves that attribute.
 */
package org.sonatype.nexus.repository.search.sql;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class SqlSearchQueryContributionSupport
    extends ComponentSupport
{
  protected Stream<String> split(final String value) {
    return value == null ? Stream.empty() : getValidTokens(Arrays.asList(value.split("\\s+"))).stream();
  }

  /**
   * The tokens with their outer white space taken off, blank ones left out.
   */
  protected List<String> getValidTokens(final List<String> tokens) {
    return tokens.stream().map(String::trim).filter(token -> !token.isEmpty()).toList();
  }

  /**
   * Whether the criterion's value matches one of the stored values (a value with no tokens matches all).
   */
  public boolean matches(final String value, final Collection<String> storedValues) {
    List<Pattern> patterns = split(value)
        .map(token -> Pattern.compile(Arrays.stream(token.split("\\*", -1)).map(Pattern::quote)
            .reduce((a, b) -> a + ".*" + b).orElse(""), Pattern.CASE_INSENSITIVE))
        .toList();
    return patterns.isEmpty() || patterns.stream()
        .anyMatch(pattern -> storedValues.stream().anyMatch(stored -> pattern.matcher(stored).matches()));
  }
}
