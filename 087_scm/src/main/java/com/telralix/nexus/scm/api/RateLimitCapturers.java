/*
 * Supplies one capturer for GitHub and one for GraphQL.
 */
package com.telralix.nexus.scm.api;

public interface RateLimitCapturers {
  public RateLimitCapturer forGitHub();
  public RateLimitCapturer forGraphQl();
}
