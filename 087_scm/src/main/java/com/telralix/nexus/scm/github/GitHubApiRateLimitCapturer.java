/*
 * Reads GitHub throttling signals from an HTTP Result: the remaining request quota and the
 * Retry-After delay, and whether a response is a quota-exhausted 403. A null result yields null
 * for both header reads.
 */
package com.telralix.nexus.scm.github;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.insight.client.utils.Result;
import com.telralix.nexus.scm.api.RateLimitCapturer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpStatus;

public class GitHubApiRateLimitCapturer implements RateLimitCapturer {

  @VisibleForTesting
  static final String RATE_LIMIT_REMAINING_HEADER = "X-RateLimit-Remaining";

  @VisibleForTesting
  static final String RETRY_AFTER_HEADER = "Retry-After";

  @Override
  public boolean captureIfRateLimitExceeded(Result result) {
    Integer rateLimitRemaining = captureRateLimitRemaining(result);
    // A missing header or any positive quota means not exceeded.
    if (rateLimitRemaining == null || rateLimitRemaining > 0) {
      return false;
    }
    // E.g. a quota of 0 with 403 gives true, but the same quota with 429 gives false.
    if (result.status() != HttpStatus.SC_FORBIDDEN) {
      return false;
    }
    return true;
  }
  
  @Override
  public Integer captureRateLimitRemaining(Result result) {
    if (result == null) {
      return null;
    }
    String rateLimitRemainingStr = result.header(RATE_LIMIT_REMAINING_HEADER);
    // A blank or absent header gives null instead of a parse attempt.
    return StringUtils.isBlank(rateLimitRemainingStr) ? null
        : Integer.parseInt(rateLimitRemainingStr);
  }
  
  
  @Override
  public Integer captureRetryAfter(Result result) {
    if (result == null) {
      return null;
    }
    String retryAfter = result.header(RETRY_AFTER_HEADER);
    // Parsed with NumberUtils.createInteger, which returns null for a null header and decodes the
    // string, so "30" gives 30 seconds.
    return NumberUtils.createInteger(retryAfter);
  }
}
