/*
 * Decides whether a failed call should be retried. HTTP status failures must first pass the status
 * whitelist. Any exception then goes to the storage exception checker and finally to an
 * IOException test.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RetryWhitelist
    extends ComponentSupport
{
  /**
   * Only these HTTP status codes can lead to a retry; any other status ends the check at once.
   */
  private final Set<Integer> statusCodeWhitelist = ImmutableSet.of(
      502, 503, 504, 401, 403, 402);

  private final StorageExceptionChecker exceptionChecker;

  @Autowired
  public RetryWhitelist(final StorageExceptionChecker exceptionChecker) {
    this.exceptionChecker = Preconditions.checkNotNull(exceptionChecker);
  }

  /**
   * Example: HttpResponseException with status 500 returns false; with 503 it passes the whitelist
   * and, being an IOException subclass in Apache HttpClient, returns true.
   */
  public boolean doRetry(final Exception exception) {
    if (exception instanceof HttpResponseException) {
      int statusCode = ((HttpResponseException) exception).getStatusCode();
      if (!statusCodeWhitelist.contains(statusCode)) {
        log.debug("Retry statusCode={} doRetry=false", statusCode);
        return false;
      }
    }

    if (exceptionChecker.isRetryException(exception)) {
      return true;
    }

    return exception instanceof IOException;
  }

}
