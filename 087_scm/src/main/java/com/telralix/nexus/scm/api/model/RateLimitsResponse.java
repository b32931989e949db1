/*
 * Exposes a list of rate limit entries, each one a RateLimitResponse.
 */
package com.telralix.nexus.scm.api.model;

import java.util.List;

public interface RateLimitsResponse
{
  List<RateLimitResponse> getRateLimitResponses();
}
