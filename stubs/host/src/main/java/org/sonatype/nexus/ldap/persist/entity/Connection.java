/*
 * Stand-in for the host's LDAP configuration model: where and how the directory is reached. The system password
 * is a secret; a raw password set here is stored as a secret when the configuration is saved.
 */
package org.sonatype.nexus.ldap.persist.entity;

import org.sonatype.nexus.crypto.secrets.Secret;

public class Connection
{
  public enum Protocol
  {
    ldap, ldaps
  }

  public static class Host
  {
    private Protocol protocol;

    private String hostName;

    private int port;

    public Host() {
    }

    public Host(final Protocol protocol, final String hostName, final int port) {
      this.protocol = protocol;
      this.hostName = hostName;
      this.port = port;
    }

    public Protocol getProtocol() {
      return protocol;
    }

    public void setProtocol(final Protocol protocol) {
      this.protocol = protocol;
    }

    public String getHostName() {
      return hostName;
    }

    public void setHostName(final String hostName) {
      this.hostName = hostName;
    }

    public int getPort() {
      return port;
    }

    public void setPort(final int port) {
      this.port = port;
    }
  }

  private Host host;

  private String searchBase;

  private String authScheme;

  private String saslRealm;

  private String systemUsername;

  private Secret systemPassword;

  private String rawSystemPassword;

  private int connectionTimeout;

  /**
   * This stub keeps the retry delay but never reads it, and each LdapConnectionTester call makes a
   * single attempt; the host waits this delay before it tries a server whose connection failed
   * again.
   */
  private int connectionRetryDelay;

  private int maxIncidentsCount;

  public Host getHost() {
    return host;
  }

  public void setHost(final Host host) {
    this.host = host;
  }

  public String getSearchBase() {
    return searchBase;
  }

  public void setSearchBase(final String searchBase) {
    this.searchBase = searchBase;
  }

  public String getAuthScheme() {
    return authScheme;
  }

  public void setAuthScheme(final String authScheme) {
    this.authScheme = authScheme;
  }

  public String getSaslRealm() {
    return saslRealm;
  }

  public void setSaslRealm(final String saslRealm) {
    this.saslRealm = saslRealm;
  }

  public String getSystemUsername() {
    return systemUsername;
  }

  public void setSystemUsername(final String systemUsername) {
    this.systemUsername = systemUsername;
  }

  public Secret getSystemPassword() {
    return systemPassword;
  }

  public void setSystemPassword(final Secret systemPassword) {
    this.systemPassword = systemPassword;
  }

  /**
   * The clear password set since the last save, or null.
   */
  public String getRawSystemPassword() {
    return rawSystemPassword;
  }

  public void setRawSystemPassword(final String rawSystemPassword) {
    this.rawSystemPassword = rawSystemPassword;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(final int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getConnectionRetryDelay() {
    return connectionRetryDelay;
  }

  public void setConnectionRetryDelay(final int connectionRetryDelay) {
    this.connectionRetryDelay = connectionRetryDelay;
  }

  public int getMaxIncidentsCount() {
    return maxIncidentsCount;
  }

  public void setMaxIncidentsCount(final int maxIncidentsCount) {
    this.maxIncidentsCount = maxIncidentsCount;
  }
}
