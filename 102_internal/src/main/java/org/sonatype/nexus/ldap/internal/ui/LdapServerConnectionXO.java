/*
 * Holds the connection part of an LDAP server's settings as plain mutable properties, with one
 * getter and one setter for each field and no other logic. The Bean Validation annotations only
 * take effect when a validator is run on the object. A validator then rejects a blank name,
 * protocol, host or auth scheme and a null port, while every other field may be null.
 */
package org.sonatype.nexus.ldap.internal.ui;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * LDAP server connection settings, as the UI shows and sends them.
 */
public class LdapServerConnectionXO
{
  /**
   * Has no constraint, so it may be null or empty when the object is validated.
   */
  private String id;

  @NotBlank
  private String name;

  @NotBlank
  private String protocol;

  @NotBlank
  private String host;

  /**
   * Only null is rejected, so zero, negative or out-of-range ports still pass validation.
   */
  @NotNull
  private Integer port;

  private String searchBase;

  @NotBlank
  private String authScheme;

  /**
   * The realm, username and password have no constraints, whatever auth scheme is chosen, so any
   * cross-field check has to happen wherever these values are consumed.
   */
  private String authRealm;

  private String authUsername;

  /**
   * The getter hands the stored password back as it is, so anything that serialises this object
   * sends the password along with it.
   */
  private String authPassword;

  /**
   * The timeout, retry delay and incident count are boxed Integers, so null, meaning not given,
   * stays distinct from zero.
   */
  private Integer connectionTimeout;

  private Integer connectionRetryDelay;

  private Integer maxIncidentsCount;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(final String protocol) {
    this.protocol = protocol;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(final Integer port) {
    this.port = port;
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

  public String getAuthRealm() {
    return authRealm;
  }

  public void setAuthRealm(final String authRealm) {
    this.authRealm = authRealm;
  }

  public String getAuthUsername() {
    return authUsername;
  }

  public void setAuthUsername(final String authUsername) {
    this.authUsername = authUsername;
  }

  public String getAuthPassword() {
    return authPassword;
  }

  public void setAuthPassword(final String authPassword) {
    this.authPassword = authPassword;
  }

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(final Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public Integer getConnectionRetryDelay() {
    return connectionRetryDelay;
  }

  public void setConnectionRetryDelay(final Integer connectionRetryDelay) {
    this.connectionRetryDelay = connectionRetryDelay;
  }

  public Integer getMaxIncidentsCount() {
    return maxIncidentsCount;
  }

  public void setMaxIncidentsCount(final Integer maxIncidentsCount) {
    this.maxIncidentsCount = maxIncidentsCount;
  }
}
