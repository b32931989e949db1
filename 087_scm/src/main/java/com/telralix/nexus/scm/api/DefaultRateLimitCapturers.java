/*
 * Hands out two separate GitHubApiRateLimitCapturer instances, one for GitHub and one for GraphQL,
 * each created with this object and returned on every call.
 */
package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.github.GitHubApiRateLimitCapturer;

public class DefaultRateLimitCapturers implements RateLimitCapturers {

  private final RateLimitCapturer githubCapturer = new GitHubApiRateLimitCapturer();
  private final RateLimitCapturer githubGraphQlCapturer = new GitHubApiRateLimitCapturer();

  @Override
  public RateLimitCapturer forGitHub() {
    return githubCapturer;
  }

  @Override
  public RateLimitCapturer forGraphQl() {
    return githubGraphQlCapturer;
  }

}
