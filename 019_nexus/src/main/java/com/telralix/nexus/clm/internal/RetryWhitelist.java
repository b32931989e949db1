/*
 * Decides whether a failed remote call is worth retrying, based on the exception type and, for
 * HTTP responses, the status code.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.client.HttpResponseException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class RetryWhitelist
    extends ComponentSupport
{
  private final Set<Integer> statusCodeWhitelist = ImmutableSet.of(502, 503, 504, 401, 403, 402);

  /**
   * An HTTP response error retries only if its status is in the set; for example 404 returns
   * false, while 503 returns true because HttpResponseException is an IOException. Any other
   * exception retries only if it is an IOException or RepositoryNotAvailableException.
   */
  public boolean doRetry(final Exception exception) {
    if (exception instanceof HttpResponseException) {
      int statusCode = ((HttpResponseException) exception).getStatusCode();
      if (!statusCodeWhitelist.contains(statusCode)) {
        log.debug("Retry statusCode={} doRetry=false", statusCode);
        return false;
      }
    }

    return exception instanceof IOException || exception instanceof RepositoryNotAvailableException;
  }
}
