/*
 * Stand-in for the host's client info provider: the user and address a piece of work on this thread is done for
 * (set by code acting for a client that is not the current request's); blobs stored meanwhile are theirs.
 */
package org.sonatype.nexus.security;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class ClientInfoProvider
{
  private static final ThreadLocal<ClientInfo> CURRENT = new ThreadLocal<>();

  public void setClientInfo(final String remoteIp, final String userId) {
    CURRENT.set(new ClientInfo(userId, remoteIp));
  }

  public void unsetClientInfo() {
    CURRENT.remove();
  }

  @Nullable
  public org.sonatype.nexus.security.ClientInfo getCurrentThreadClientInfo() {
    ClientInfo current = CURRENT.get();
    return current == null ? null : new org.sonatype.nexus.security.ClientInfo(current.userId(), current.remoteIp(), null);
  }

  /**
   * The client info set on this thread, for content stored on it.
   */
  @Nullable
  public static ClientInfo current() {
    return CURRENT.get();
  }

  public record ClientInfo(String userId, String remoteIp)
  {
  }
}
