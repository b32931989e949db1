package com.telralix.nexus.scm.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.PullRequestResponse;

/**
 * A created GitHub pull request; its URL is the page people open.
 */
public class GithubPullRequestResponse
    implements PullRequestResponse
{
  @JsonProperty("html_url")
  private String url;

  private int number;

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public void setUrl(final String url) {
    this.url = url;
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(final int number) {
    this.number = number;
  }
}
