/*
 * Stand-in for the older host's web security: a Guice module naming the security filters the
 * requests to a path pattern go through; each chain is bound as "filterChain:" + pattern.
 */
package org.sonatype.nexus.guice;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public abstract class FilterChainModule
    extends AbstractModule
{
  /**
   * Requests matching the pattern (for example "/service/x/**") go through the filters of the
   * expression (for example "authcBasic,perms[x:read]", or "anon").
   */
  protected void addFilterChain(final String pathPattern, final String filterExpression) {
    bind(String.class).annotatedWith(Names.named("filterChain:" + pathPattern)).toInstance(filterExpression);
  }
}
