/*
 * Stand-in for the host's matchers: takes requests whose path ends with the suffix.
 */
package org.sonatype.nexus.repository.view.matchers;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class SuffixMatcher
    implements Matcher
{
  private final String suffix;

  public SuffixMatcher(final String suffix) {
    this.suffix = suffix;
  }

  @Override
  public boolean matches(final Context context) {
    return context.getRequest().getPath().endsWith(suffix);
  }
}
