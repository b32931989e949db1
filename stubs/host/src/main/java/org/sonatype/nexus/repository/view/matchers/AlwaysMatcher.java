/*
 * Stand-in for the host's matchers: takes every request.
 */
package org.sonatype.nexus.repository.view.matchers;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class AlwaysMatcher
    implements Matcher
{
  @Override
  public boolean matches(final Context context) {
    return true;
  }
}
