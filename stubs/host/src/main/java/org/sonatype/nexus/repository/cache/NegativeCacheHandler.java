/*
 * Stand-in for the host's negative cache handler: the stand-in caches no "not found" answers, so it passes on.
 */
package org.sonatype.nexus.repository.cache;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
public class NegativeCacheHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    return context.proceed();
  }
}
