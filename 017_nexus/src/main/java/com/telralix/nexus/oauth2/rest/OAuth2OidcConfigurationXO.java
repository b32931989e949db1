/*
 * Converts between the REST form of the OAuth2/OIDC settings and the two persisted entities,
 * OAuth2Configuration (JWKS and claim mapping) and OidcConfiguration (client credentials, identity
 * provider URLs and custom request parameters). The from* factories read the entities into one
 * object, turning null strings into "" and replacing any stored Secret with the password
 * placeholder, so secret values are never sent out. The to* methods write a received object back
 * onto existing entity instances and return them. Only non-blank, non-placeholder credentials are
 * encrypted through the SecretsService, so a form sent back unchanged keeps the stored secrets.
 */
package com.telralix.nexus.oauth2.rest;

import com.telralix.nexus.oauth2.persist.entity.OAuth2Configuration;
import com.telralix.nexus.oauth2.persist.entity.OidcConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.validation.constraint.UriString;

/**
 * Transfer object for OAuth2 OIDC Configuration
 */
public class OAuth2OidcConfigurationXO
{
  /**
   * The purpose and user id passed to SecretsService.encrypt for both client credentials in
   * toOidcConfiguration.
   */
  private static final String SECRET_PURPOSE = "Auth0 automated configuration";
  private static final String SECRET_USERID = "system";

  @UriString
  private String idpJwksUrl = "";

  private String idpJwsAlgorithm = "";

  private String idpJwks = "";

  @NotBlank
  private String usernameClaim = "sub";

  private String firstNameClaim = "";

  private String lastNameClaim = "";

  private String emailClaim = "";

  private String groupsClaim = "";

  /**
   * The setters for this map and the two custom-parameter maps store the reference they are given,
   * without copying it. After a from* or to* call, the object and the entity can therefore hold
   * the same map instance.
   */
  private Map<String, String> exactMatchClaims = new HashMap<>();

  // OIDC fields

  private String clientId = "";

  /**
   * When produced by the from* factories, this and clientId hold either "" or the placeholder.
   * When received from a client, they may hold plain text that toOidcConfiguration encrypts.
   */
  private String clientSecret = "";

  @UriString
  private String idpAuthorizationUrl = "";

  @UriString
  private String idpLogoutUrl = "";

  @UriString
  private String idpTokenUrl = "";

  private Map<String, String> authorizationCustomParams = new HashMap<>();

  private Map<String, String> tokenRequestCustomParams = new HashMap<>();

  public OAuth2OidcConfigurationXO() {
  }

  /**
   * A null entity yields an object with all defaults, including usernameClaim "sub". A null
   * exact-match map on the entity leaves the default empty map in place, so getExactMatchClaims
   * never returns null here.
   */
  public static OAuth2OidcConfigurationXO fromOAuth2Configuration(final OAuth2Configuration oauth2Configuration) {
    OAuth2OidcConfigurationXO xo = new OAuth2OidcConfigurationXO();

    if (oauth2Configuration != null) {
      xo.setIdpJwksUrl(StringUtils.defaultString(oauth2Configuration.getIdpJwksUrl()));
      xo.setIdpJwsAlgorithm(StringUtils.defaultString(oauth2Configuration.getIdpJwsAlgorithm()));
      xo.setIdpJwks(StringUtils.defaultString(oauth2Configuration.getIdpJwks()));
      xo.setUsernameClaim(StringUtils.defaultString(oauth2Configuration.getUsernameClaim()));
      xo.setFirstNameClaim(StringUtils.defaultString(oauth2Configuration.getFirstNameClaim()));
      xo.setLastNameClaim(StringUtils.defaultString(oauth2Configuration.getLastNameClaim()));
      xo.setEmailClaim(StringUtils.defaultString(oauth2Configuration.getEmailClaim()));
      xo.setGroupsClaim(StringUtils.defaultString(oauth2Configuration.getGroupsClaim()));

      if (oauth2Configuration.getExactMatchClaims() != null) {
        xo.setExactMatchClaims(oauth2Configuration.getExactMatchClaims());
      }
    }

    return xo;
  }

  /**
   * A credential becomes the placeholder only when its Secret is present, and stays "" otherwise.
   * A caller can therefore tell "set but hidden" from "not set" without seeing the value.
   */
  public static OAuth2OidcConfigurationXO fromOidcConfiguration(final OidcConfiguration oidcConfiguration) {
    OAuth2OidcConfigurationXO xo = new OAuth2OidcConfigurationXO();

    if (oidcConfiguration != null) {
      // Use secret placeholder for secrets
      Secret clientId = oidcConfiguration.getClientId();
      if (clientId != null) {
        xo.setClientId(PasswordPlaceholder.get());
      }

      Secret clientSecret = oidcConfiguration.getClientSecret();
      if (clientSecret != null) {
        xo.setClientSecret(PasswordPlaceholder.get());
      }

      xo.setIdpAuthorizationUrl(StringUtils.defaultString(oidcConfiguration.getIdpAuthorizationUrl()));
      xo.setIdpLogoutUrl(StringUtils.defaultString(oidcConfiguration.getIdpLogoutUrl()));
      xo.setIdpTokenUrl(StringUtils.defaultString(oidcConfiguration.getIdpTokenUrl()));

      if (oidcConfiguration.getAuthorizationCustomParams() != null) {
        xo.setAuthorizationCustomParams(oidcConfiguration.getAuthorizationCustomParams());
      }

      if (oidcConfiguration.getTokenRequestCustomParams() != null) {
        xo.setTokenRequestCustomParams(oidcConfiguration.getTokenRequestCustomParams());
      }
    }

    return xo;
  }

  /**
   * Creates a combined OAuth2OidcConfigurationXO from both configurations
   */
  public static OAuth2OidcConfigurationXO fromConfigurations(
      final OAuth2Configuration oauth2Configuration,
      final OidcConfiguration oidcConfiguration) {
    // The OAuth2 fields come first. The OIDC fields are then copied over them. If
    // oidcConfiguration is null, the OIDC fields keep their constructor defaults ("" and empty
    // maps).
    OAuth2OidcConfigurationXO xo = fromOAuth2Configuration(oauth2Configuration);

    if (oidcConfiguration != null) {
      // The OIDC entity is converted through fromOidcConfiguration, so the placeholder and null
      // handling stay in one place. Only the seven OIDC fields are taken from the result.
      OAuth2OidcConfigurationXO oidcXO = fromOidcConfiguration(oidcConfiguration);
      xo.setClientId(oidcXO.getClientId());
      xo.setClientSecret(oidcXO.getClientSecret());
      xo.setIdpAuthorizationUrl(oidcXO.getIdpAuthorizationUrl());
      xo.setIdpLogoutUrl(oidcXO.getIdpLogoutUrl());
      xo.setIdpTokenUrl(oidcXO.getIdpTokenUrl());
      xo.setAuthorizationCustomParams(oidcXO.getAuthorizationCustomParams());
      xo.setTokenRequestCustomParams(oidcXO.getTokenRequestCustomParams());
    }

    return xo;
  }

  /**
   * Mutates and returns the entity that is passed in, so both arguments must be non-null. Values
   * are copied as they are, without the null-to-"" defaulting of the from* direction. A null field
   * therefore reaches the entity as null.
   */
  public static OAuth2Configuration toOAuth2Configuration(final OAuth2OidcConfigurationXO xo,
                                                          final OAuth2Configuration oauth2Configuration) {
    oauth2Configuration.setIdpJwksUrl(xo.getIdpJwksUrl());
    oauth2Configuration.setIdpJwsAlgorithm(xo.getIdpJwsAlgorithm());
    oauth2Configuration.setIdpJwks(xo.getIdpJwks());
    oauth2Configuration.setUsernameClaim(xo.getUsernameClaim());
    oauth2Configuration.setFirstNameClaim(xo.getFirstNameClaim());
    oauth2Configuration.setLastNameClaim(xo.getLastNameClaim());
    oauth2Configuration.setEmailClaim(xo.getEmailClaim());
    oauth2Configuration.setGroupsClaim(xo.getGroupsClaim());
    oauth2Configuration.setExactMatchClaims(xo.getExactMatchClaims());
    return oauth2Configuration;
  }

  /**
   * The URLs and custom-parameter maps are always overwritten. The two credentials are updated
   * independently. Example: clientId "abc" and clientSecret equal to the placeholder re-encrypts
   * only the client id, and the stored client secret stays as it was.
   */
  public static OidcConfiguration toOidcConfiguration(final OAuth2OidcConfigurationXO xo,
                                                      final OidcConfiguration oidcConfiguration,
                                                      final SecretsService secretsService) {
    oidcConfiguration.setIdpAuthorizationUrl(xo.getIdpAuthorizationUrl());
    oidcConfiguration.setIdpLogoutUrl(xo.getIdpLogoutUrl());
    oidcConfiguration.setIdpTokenUrl(xo.getIdpTokenUrl());
    oidcConfiguration.setAuthorizationCustomParams(xo.getAuthorizationCustomParams());
    oidcConfiguration.setTokenRequestCustomParams(xo.getTokenRequestCustomParams());

    // Only set secrets if they're not placeholders
    String clientId = xo.getClientId();
    // A null, blank or placeholder value means "unchanged", so the secret already stored stays. Any
    // other value is encrypted and replaces it.
    if (StringUtils.isNotBlank(clientId) && !PasswordPlaceholder.is(clientId)) {
      // The null case in toSecret cannot arise here, because the isNotBlank check has already
      // rejected null.
      oidcConfiguration.setClientId(toSecret(clientId, SECRET_PURPOSE, SECRET_USERID, secretsService));
    }

    String clientSecret = xo.getClientSecret();
    // Same rule as for clientId: a blank or placeholder client secret leaves the entity's current
    // Secret untouched.
    if (StringUtils.isNotBlank(clientSecret) && !PasswordPlaceholder.is(clientSecret)) {
      oidcConfiguration.setClientSecret(toSecret(clientSecret, SECRET_PURPOSE, SECRET_USERID, secretsService));
    }

    return oidcConfiguration;
  }

  // OAuth2 fields getters/setters

  public String getIdpJwksUrl() {
    return idpJwksUrl;
  }

  public void setIdpJwksUrl(String idpJwksUrl) {
    this.idpJwksUrl = idpJwksUrl;
  }

  public String getIdpJwsAlgorithm() {
    return idpJwsAlgorithm;
  }

  public void setIdpJwsAlgorithm(String idpJwsAlgorithm) {
    this.idpJwsAlgorithm = idpJwsAlgorithm;
  }

  public String getIdpJwks() {
    return idpJwks;
  }

  public void setIdpJwks(String idpJwks) {
    this.idpJwks = idpJwks;
  }

  public String getUsernameClaim() {
    return usernameClaim;
  }

  public void setUsernameClaim(String usernameClaim) {
    this.usernameClaim = usernameClaim;
  }

  public String getFirstNameClaim() {
    return firstNameClaim;
  }

  public void setFirstNameClaim(String firstNameClaim) {
    this.firstNameClaim = firstNameClaim;
  }

  public String getLastNameClaim() {
    return lastNameClaim;
  }

  public void setLastNameClaim(String lastNameClaim) {
    this.lastNameClaim = lastNameClaim;
  }

  public String getEmailClaim() {
    return emailClaim;
  }

  public void setEmailClaim(String emailClaim) {
    this.emailClaim = emailClaim;
  }

  public String getGroupsClaim() {
    return groupsClaim;
  }

  public void setGroupsClaim(String groupsClaim) {
    this.groupsClaim = groupsClaim;
  }

  public Map<String, String> getExactMatchClaims() {
    return exactMatchClaims;
  }

  public void setExactMatchClaims(Map<String, String> exactMatchClaims) {
    this.exactMatchClaims = exactMatchClaims;
  }

  // OIDC fields getters/setters

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getIdpAuthorizationUrl() {
    return idpAuthorizationUrl;
  }

  public void setIdpAuthorizationUrl(String idpAuthorizationUrl) {
    this.idpAuthorizationUrl = idpAuthorizationUrl;
  }

  public String getIdpLogoutUrl() {
    return idpLogoutUrl;
  }

  public void setIdpLogoutUrl(String idpLogoutUrl) {
    this.idpLogoutUrl = idpLogoutUrl;
  }

  public String getIdpTokenUrl() {
    return idpTokenUrl;
  }

  public void setIdpTokenUrl(String idpTokenUrl) {
    this.idpTokenUrl = idpTokenUrl;
  }

  public Map<String, String> getAuthorizationCustomParams() {
    return authorizationCustomParams;
  }

  public void setAuthorizationCustomParams(Map<String, String> authorizationCustomParams) {
    this.authorizationCustomParams = authorizationCustomParams;
  }

  public Map<String, String> getTokenRequestCustomParams() {
    return tokenRequestCustomParams;
  }

  public void setTokenRequestCustomParams(Map<String, String> tokenRequestCustomParams) {
    this.tokenRequestCustomParams = tokenRequestCustomParams;
  }

  /**
   * Returns null for a null value. Otherwise it encrypts the characters with the given purpose and
   * user id and returns whatever Secret the SecretsService produces.
   */
  public static Secret toSecret(final String secretValue,
                                final String purpose,
                                final String userId,
                                final SecretsService secretsService) {
    return secretValue != null ? secretsService.encrypt(purpose, secretValue.toCharArray(), userId) : null;
  }
}
