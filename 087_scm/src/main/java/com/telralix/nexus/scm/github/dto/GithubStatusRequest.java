/*
 * Mutable request body that callers fill through the StatusRequest setters. Serialization writes
 * only non-null properties, so an unset description or target URL is left out of the JSON rather
 * than sent as null.
 */
package com.telralix.nexus.scm.github.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.StatusRequest;

/**
 * The body of a request setting a GitHub commit status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GithubStatusRequest
    implements StatusRequest
{
  private String state;

  private String context;

  private String description;

  private String targetUrl;

  @Override
  public String getState() {
    return state;
  }

  @Override
  public void setState(final String state) {
    this.state = state;
  }

  public String getContext() {
    return context;
  }

  @Override
  public void setContext(final String context) {
    this.context = context;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(final String description) {
    this.description = description;
  }

  /**
   * The annotation sits on the getter, so the value goes out under the key target_url rather than
   * targetUrl.
   */
  @JsonProperty("target_url")
  public String getTargetUrl() {
    return targetUrl;
  }

  @Override
  public void setTargetUrl(final String targetUrl) {
    this.targetUrl = targetUrl;
  }
}
