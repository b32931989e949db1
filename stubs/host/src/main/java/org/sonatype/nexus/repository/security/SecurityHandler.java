/*
 * Stand-in for the host's security handler: the repository's security facet checks the request.
 */
package org.sonatype.nexus.repository.security;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
public class SecurityHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    context.getRepository().facet(SecurityFacet.class).ensurePermitted(context.getRequest());
    return context.proceed();
  }
}
