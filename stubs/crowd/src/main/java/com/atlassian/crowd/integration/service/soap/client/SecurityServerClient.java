/*
 * Stand-in for the Crowd SOAP client (no registry serves it): a client of the Crowd server's
 * security service.
 */
package com.atlassian.crowd.integration.service.soap.client;

import java.io.IOException;

public interface SecurityServerClient
{
  /**
   * Signs the application in with its name and password; answers the token the server hands out.
   */
  String authenticate() throws IOException;
}
