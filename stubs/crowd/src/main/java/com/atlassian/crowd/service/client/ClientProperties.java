/*
 * Stand-in for the Crowd client library (no registry serves it): the settings the client reaches the server with.
 */
package com.atlassian.crowd.service.client;

public interface ClientProperties
{
  String getApplicationName();

  String getApplicationPassword();

  /**
   * The server's URL, for example http://localhost:8095/crowd.
   */
  String getBaseURL();

  /**
   * The HTTP timeout in seconds, null for the default.
   */
  String getHttpTimeout();
}
