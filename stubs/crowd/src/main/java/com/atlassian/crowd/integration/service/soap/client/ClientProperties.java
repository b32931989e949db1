/*
 * Stand-in for the Crowd SOAP client (no registry serves it): the settings the client talks to the
 * Crowd server with.
 */
package com.atlassian.crowd.integration.service.soap.client;

public interface ClientProperties
{
  /**
   * The Crowd server's base URL, for example http://crowd.example:8095/crowd.
   */
  String getBaseURL();

  String getApplicationName();

  String getApplicationPassword();

  /**
   * Milliseconds to wait for the server; 0 for no limit.
   */
  int getHttpTimeout();

  /**
   * The HTTP proxy host, or null to connect directly.
   */
  String getHttpProxyHost();

  int getHttpProxyPort();
}
