package com.telralix.nexus.scm.api.model;

/**
 * The body of a request setting a commit or pull request status.
 */
public interface StatusRequest
{
  String getState();

  void setState(String state);

  void setContext(String context);

  void setDescription(String description);

  void setTargetUrl(String targetUrl);
}
