package com.telralix.nexus.scm.api.model;

/**
 * Response from pull request creation in a Source Control Management System
 */
public interface PullRequestResponse
{
  /**
   * Returns the URL of the created pull request.
   */
  String getUrl();
  /**
   * Setter paired with getUrl, so the URL is mutable state of the response.
   */
  void setUrl(final String url);
}
