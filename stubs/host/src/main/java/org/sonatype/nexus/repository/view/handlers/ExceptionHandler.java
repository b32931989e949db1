/*
 * Stand-in for the host's exception handler: a request the repository refuses as invalid
 * (IllegalArgumentException) or content it refuses (InvalidContentException, also inside an IOException) is
 * answered 400 with the reason.
 */
package org.sonatype.nexus.repository.view.handlers;

import java.io.IOException;

import javax.annotation.Nonnull;

import com.google.common.base.Throwables;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.InvalidContentException;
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
    catch (IllegalArgumentException | InvalidContentException e) {
      log.warn("Refused {} in {}: {}", context.getRequest(), context.getRepository().getName(), e.getMessage());
      return HttpResponses.badRequest(e.getMessage());
    }
    catch (IOException e) {
      // content refused while the format stored it, passed on inside the format's own failure
      Throwable refused = Throwables.getCausalChain(e).stream().filter(InvalidContentException.class::isInstance)
          .findFirst().orElseThrow(() -> e);
      log.warn("Refused {} in {}: {}", context.getRequest(), context.getRepository().getName(), refused.getMessage());
      return HttpResponses.badRequest(refused.getMessage());
    }
  }
}
