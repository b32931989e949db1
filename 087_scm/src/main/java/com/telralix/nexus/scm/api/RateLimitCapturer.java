/*
 * Contract for reading remaining quota, an exceeded-limit flag and a retry-after value from a
 * Result.
 */
package com.telralix.nexus.scm.api;

import com.telralix.insight.client.utils.Result;

public interface RateLimitCapturer {

  Integer captureRateLimitRemaining(final Result result);

  boolean captureIfRateLimitExceeded(final Result result);

  Integer captureRetryAfter(final Result result);

}
