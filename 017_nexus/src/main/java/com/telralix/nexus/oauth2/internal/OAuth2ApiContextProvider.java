/*
 * Lazily loads the OIDC and OAuth2 configurations from their stores, caches them, and wraps both
 * in a RequestContext that serves as the authorization, token and token-validation context in one
 * object. getContext fills each cache only when it is empty and throws
 * InvalidOAuth2ConfigurationException when a store yields nothing. invalidateCache clears both
 * caches, so the next call reloads them. Both methods are synchronized on the instance, so a
 * reload and an invalidation cannot interleave.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.api.AuthorizationRequestContext;
import com.telralix.nexus.oauth2.api.TokenRequestContext;
import com.telralix.nexus.oauth2.api.TokenValidationRequestContext;
import com.telralix.nexus.oauth2.persist.entity.OAuth2Configuration;
import com.telralix.nexus.oauth2.persist.entity.OidcConfiguration;
import com.telralix.nexus.oauth2.persist.internal.OAuth2ConfigurationStore;
import com.telralix.nexus.oauth2.persist.internal.OidcConfigurationStore;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A simple component arranging all the token information needed for the oidc and oauth2 nexus product
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OAuth2ApiContextProvider
{
  public static final String MESSAGE_INVALID_OIDC_CONFIGURATION = "There is no valid OIDC configuration to trigger the login";

  private final OAuth2ConfigurationStore oAuth2ConfigurationStore;

  private final OidcConfigurationStore oidcConfigurationStore;

  /**
   * Null means the configuration has not been loaded yet or was invalidated; only getContext sets
   * it.
   */
  private OidcConfiguration oidcConfigurationCache;

  private OAuth2Configuration oauth2ConfigurationCache;

  @Inject
  public OAuth2ApiContextProvider(
      final OAuth2ConfigurationStore oAuth2ConfigurationStore,
      final OidcConfigurationStore oidcConfigurationStore)
  {
    this.oAuth2ConfigurationStore = Preconditions.checkNotNull(oAuth2ConfigurationStore);
    this.oidcConfigurationStore = Preconditions.checkNotNull(oidcConfigurationStore);
  }

  /**
   * Retrieves the token request configuration, loading it from the stores when not cached.
   *
   * @see RequestContext
   * @throws InvalidOAuth2ConfigurationException if there is none valid configuration for the OIDC idp
   */
  public synchronized RequestContext getContext() {
    // The order matters on failure: if the OIDC configuration loads but the OAuth2 store is empty,
    // the OIDC cache stays filled and the next call queries only the OAuth2 store. Both failures
    // carry the same OIDC message.
    this.oidcConfigurationCache = Optional.ofNullable(this.oidcConfigurationCache)
        .or(this.oidcConfigurationStore::loadOptional)
        .orElseThrow(() -> new InvalidOAuth2ConfigurationException(MESSAGE_INVALID_OIDC_CONFIGURATION));

    this.oauth2ConfigurationCache = Optional.ofNullable(this.oauth2ConfigurationCache)
        .or(this.oAuth2ConfigurationStore::load)
        .orElseThrow(() -> new InvalidOAuth2ConfigurationException(MESSAGE_INVALID_OIDC_CONFIGURATION));

    // A new wrapper is built on each call, but it refers to the cached configuration objects
    // themselves, so store changes only show up after invalidateCache.
    return new RequestContext(this.oidcConfigurationCache, this.oauth2ConfigurationCache);
  }

  /**
   * Invalidates the cached configurations, so the next {@link #getContext()} loads them from the stores again.
   */
  public synchronized void invalidateCache() {
    // Clearing both together keeps the two configurations from being served from different load
    // rounds.
    this.oidcConfigurationCache = null;
    this.oauth2ConfigurationCache = null;
  }

  /**
   * This class contains all the configuration needed for oidc token requests in one place.
   * The intention is to prevent passing multiple contexts (mainly for the multiple interfaces).
   */
  public static class RequestContext
      implements AuthorizationRequestContext, TokenRequestContext, TokenValidationRequestContext
  {
    /**
     * The token, client credential, logout and authorization getters read this OIDC configuration;
     * the JWKS URL, signing algorithm and exact-match claims read the OAuth2 one.
     */
    private final OidcConfiguration oidcConfiguration;

    private final OAuth2Configuration oauth2Configuration;

    public RequestContext(
        final OidcConfiguration oidcConfiguration,
        final OAuth2Configuration oauth2Configuration)
    {
      // There are no null checks here. getContext never passes null, but a direct caller that does
      // gets a NullPointerException only when a getter is used.
      this.oidcConfiguration = oidcConfiguration;
      this.oauth2Configuration = oauth2Configuration;
    }

    @Override
    public Optional<String> getAudience() {
      // No audience is ever supplied, whatever the configuration holds.
      return Optional.empty();
    }

    @Override
    public String getIdpTokenUrl() {
      return oidcConfiguration.getIdpTokenUrl();
    }

    @Override
    public Secret getClientId() {
      return oidcConfiguration.getClientId();
    }

    @Override
    public Secret getClientSecret() {
      return oidcConfiguration.getClientSecret();
    }

    @Override
    public String getIdpLogoutUrl() {
      return oidcConfiguration.getIdpLogoutUrl();
    }

    @Override
    public String getIdpAuthorizationUrl() {
      return oidcConfiguration.getIdpAuthorizationUrl();
    }

    @Override
    public Map<String, String> getAuthorizationCustomParams() {
      return oidcConfiguration.getAuthorizationCustomParams();
    }

    @Override
    public String getIdpJwksUrl() {
      return oauth2Configuration.getIdpJwksUrl();
    }

    @Override
    public String getIdpJwsAlgorithm() {
      return oauth2Configuration.getIdpJwsAlgorithm();
    }

    @Override
    public Map<String, String> getExactMatchClaims() {
      return oauth2Configuration.getExactMatchClaims();
    }
  }
}
