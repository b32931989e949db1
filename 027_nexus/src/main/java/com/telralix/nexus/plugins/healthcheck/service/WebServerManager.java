package com.telralix.nexus.plugins.healthcheck.service;

import javax.annotation.Nullable;

/**
 * Manages {@link WebServerService} instances by scope.
 *
 */
public interface WebServerManager
{
  /**
   * Return newly created {@link WebServerService} for given {@code scope}.
   */
  WebServerService addWebServer(final String scope);

  /**
   * Return {@link WebServerService} holder for given scope or {@code null}.
   */
  @Nullable
  WebServerService getWebServer(String scope);

  /**
   * Removes {@link WebServerService} holder for given scope, if any.
   *
   */
  void removeWebServer(String scope);


}
