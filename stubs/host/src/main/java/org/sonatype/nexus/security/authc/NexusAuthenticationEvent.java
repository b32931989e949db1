/*
 * Stand-in for the host's event: a user tried to log in, successfully or not.
 */
package org.sonatype.nexus.security.authc;

import java.util.Date;

import org.sonatype.nexus.security.ClientInfo;

public class NexusAuthenticationEvent
{
  private final ClientInfo clientInfo;

  private final boolean successful;

  private final Date eventDate = new Date();

  public NexusAuthenticationEvent(final ClientInfo clientInfo, final boolean successful) {
    this.clientInfo = clientInfo;
    this.successful = successful;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public Date getEventDate() {
    return eventDate;
  }
}
