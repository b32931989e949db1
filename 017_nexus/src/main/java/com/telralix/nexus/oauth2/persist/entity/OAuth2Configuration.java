/*
 * Plain mutable bean that OAuth2ConfigurationStore fills from, and writes to, the single row of
 * its table; each field maps to one column, and exactMatchClaims is stored as JSON text. The claim
 * fields hold claim names rather than values, naming which token claim gives each user attribute.
 */
package com.telralix.nexus.oauth2.persist.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * How tokens of the identity provider are checked (its key set by URL or inline, and algorithm) and read (which
 * claims give a user's name, names, email and groups; claims that must have exact values).
 */
public class OAuth2Configuration
{
  /**
   * Stored in a column of at most 200 characters, like the other claim names.
   */
  private String usernameClaim;

  private String firstNameClaim;

  private String lastNameClaim;

  private String emailClaim;

  private String groupsClaim;

  /**
   * Starts as an empty map, so a new configuration has no exact-match rules and saves as the JSON
   * text {}.
   */
  private Map<String, String> exactMatchClaims = new HashMap<>();

  /**
   * URL from which the provider's key set can be fetched; idpJwks holds a key set given inline
   * instead.
   */
  private String idpJwksUrl;

  private String idpJwks;

  /**
   * Stored in a column of at most 20 characters.
   */
  private String idpJwsAlgorithm;

  public String getUsernameClaim() {
    return usernameClaim;
  }

  public void setUsernameClaim(final String usernameClaim) {
    this.usernameClaim = usernameClaim;
  }

  public String getFirstNameClaim() {
    return firstNameClaim;
  }

  public void setFirstNameClaim(final String firstNameClaim) {
    this.firstNameClaim = firstNameClaim;
  }

  public String getLastNameClaim() {
    return lastNameClaim;
  }

  public void setLastNameClaim(final String lastNameClaim) {
    this.lastNameClaim = lastNameClaim;
  }

  public String getEmailClaim() {
    return emailClaim;
  }

  public void setEmailClaim(final String emailClaim) {
    this.emailClaim = emailClaim;
  }

  public String getGroupsClaim() {
    return groupsClaim;
  }

  public void setGroupsClaim(final String groupsClaim) {
    this.groupsClaim = groupsClaim;
  }

  public Map<String, String> getExactMatchClaims() {
    return exactMatchClaims;
  }

  /**
   * Keeps the caller's map object itself rather than a copy, so later changes to that map show
   * here.
   */
  public void setExactMatchClaims(final Map<String, String> exactMatchClaims) {
    this.exactMatchClaims = exactMatchClaims;
  }

  public String getIdpJwksUrl() {
    return idpJwksUrl;
  }

  public void setIdpJwksUrl(final String idpJwksUrl) {
    this.idpJwksUrl = idpJwksUrl;
  }

  public String getIdpJwks() {
    return idpJwks;
  }

  public void setIdpJwks(final String idpJwks) {
    this.idpJwks = idpJwks;
  }

  public String getIdpJwsAlgorithm() {
    return idpJwsAlgorithm;
  }

  public void setIdpJwsAlgorithm(final String idpJwsAlgorithm) {
    this.idpJwsAlgorithm = idpJwsAlgorithm;
  }
}
