/*
 * Stand-in for the host's exception handler: a request the repository refuses as invalid
 * (IllegalArgumentException) is answered 400 with the reason.
 */
package org.sonatype.nexus.repository.view.handlers;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
public class ExceptionHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    try {
      return context.proceed();
    }
    catch (IllegalArgumentException e) {
      log.warn("Refused {} in {}: {}", context.getRequest(), context.getRepository().getName(), e.getMessage());
      return HttpResponses.badRequest(e.getMessage());
    }
  }
}
