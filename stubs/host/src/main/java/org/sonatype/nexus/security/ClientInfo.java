/*
 * Stand-in for the host's client info: who a piece of work is done for, from which address and user agent.
 */
package org.sonatype.nexus.security;

import javax.annotation.Nullable;

public class ClientInfo
{
  private final String userid;

  private final String remoteIP;

  private final String userAgent;

  public ClientInfo(@Nullable final String userid, @Nullable final String remoteIP, @Nullable final String userAgent) {
    this.userid = userid;
    this.remoteIP = remoteIP;
    this.userAgent = userAgent;
  }

  @Nullable
  public String getUserid() {
    return userid;
  }

  @Nullable
  public String getRemoteIP() {
    return remoteIP;
  }

  @Nullable
  public String getUserAgent() {
    return userAgent;
  }
}
