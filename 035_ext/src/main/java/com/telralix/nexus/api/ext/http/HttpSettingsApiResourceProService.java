/*
 * Translates between the HTTP client configuration held by HttpClientManager and the
 * HttpSettingsXo transfer object, and manages the encrypted proxy passwords stored with it. Reads
 * run getHttpSettings into convert(configuration), which fills every field with a default and then
 * overlays whatever the stored configuration holds. Writes run update into convert(xo), which
 * builds a fresh configuration and encrypts any proxy password into a Secret through
 * SecretsService. update then installs that configuration and prunes secrets that only the
 * previous configuration referenced. reset installs a new default configuration and removes both
 * proxy secrets of the previous one, which it copies before replacing it.
 */
package com.telralix.nexus.api.ext.http;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpDefaultsCustomizer;
import org.sonatype.nexus.httpclient.config.AuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.NtlmAuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.ProxyConfiguration;
import org.sonatype.nexus.httpclient.config.ProxyServerConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.stereotype.Component;

/**
 * Handles HTTP settings API requests for NXRM Pro.
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class HttpSettingsApiResourceProService
{
  private final HttpClientManager httpClientManager;

  /**
   * Supplies the retry count and request timeout reported when the stored connection settings
   * leave them unset.
   */
  final HttpDefaultsCustomizer httpDefaultsCustomizer;

  /**
   * Encrypts proxy passwords into Secrets and deletes Secrets that the active configuration no
   * longer references.
   */
  private final SecretsService secretsService;

  @Inject
  public HttpSettingsApiResourceProService(
      final HttpClientManager httpClientManager,
      final HttpDefaultsCustomizer httpDefaultsCustomizer,
      final SecretsService secretsService)
  {
    this.httpClientManager = Preconditions.checkNotNull(httpClientManager);
    this.httpDefaultsCustomizer = Preconditions.checkNotNull(httpDefaultsCustomizer);
    this.secretsService = Preconditions.checkNotNull(secretsService);
  }

  public HttpSettingsXo getHttpSettings() {
    HttpClientConfiguration httpClientConfiguration = httpClientManager.getConfiguration();
    return convert(httpClientConfiguration);
  }

  /**
   * Secrets of the old configuration are removed only after setConfiguration returns, so a failed
   * replacement leaves the still-active secrets in place.
   */
  public void reset() {
    HttpClientConfiguration defaultHttpClientConfig = httpClientManager.newConfiguration();
    HttpClientConfiguration oldConfig = httpClientManager.getConfiguration().copy();
    httpClientManager.setConfiguration(defaultHttpClientConfig);
    removeSecrets(oldConfig);
  }

  /**
   * Every field is first given a default, so the result has no null user agent, host set or proxy
   * block even when the stored configuration has no connection or proxy section; those sections
   * then override the defaults.
   */
  private HttpSettingsXo convert(final HttpClientConfiguration clientConfiguration) {
    HttpSettingsXo httpSettingsXo = new HttpSettingsXo();

    httpSettingsXo.setRetries(httpDefaultsCustomizer.getRetryCount());
    httpSettingsXo.setTimeout(httpDefaultsCustomizer.getRequestTimeout().toSecondsI());
    httpSettingsXo.setUserAgent("");
    httpSettingsXo.setNonProxyHosts(new HashSet<>());
    httpSettingsXo.setHttpProxy(createDefaultProxySettings());
    httpSettingsXo.setHttpsProxy(createDefaultProxySettings());

    // connection settings
    ConnectionConfiguration connectionConfiguration = clientConfiguration.getConnection();
    if (connectionConfiguration != null) {
      if (connectionConfiguration.getUserAgentSuffix() != null) {
        httpSettingsXo.setUserAgent(connectionConfiguration.getUserAgentSuffix());
      }

      // Each null value falls back on its own: a connection with retries 3 and no timeout reports
      // retries 3 and the customizer's timeout in seconds.
      httpSettingsXo.setTimeout(connectionConfiguration.getTimeout() != null
          ? connectionConfiguration.getTimeout().toSecondsI()
          : httpDefaultsCustomizer.getRequestTimeout().toSecondsI());

      httpSettingsXo.setRetries(connectionConfiguration.getRetries() != null
          ? connectionConfiguration.getRetries()
          : httpDefaultsCustomizer.getRetryCount());
    }

    // proxy settings can be null
    ProxyConfiguration proxyConfiguration = clientConfiguration.getProxy();
    // With no proxy section, both proxies stay at the disabled defaults and the non-proxy host set
    // stays empty.
    if (proxyConfiguration != null) {
      // copy HTTP proxy server settings, if available
      ProxyServerConfiguration http = proxyConfiguration.getHttp();
      if (http != null) {
        ProxySettingsXo proxySettingsXo = copyProxySettings(http);
        httpSettingsXo.setHttpProxy(proxySettingsXo);
      }

      // copy HTTPS proxy server settings, if available
      ProxyServerConfiguration https = proxyConfiguration.getHttps();
      if (https != null) {
        ProxySettingsXo proxySettingsXo = copyProxySettings(https);
        httpSettingsXo.setHttpsProxy(proxySettingsXo);
      }

      // extract non-proxy hosts
      String[] nonProxyHosts = proxyConfiguration.getNonProxyHosts();
      if (nonProxyHosts != null) {
        // Building a HashSet drops duplicate host entries and does not keep the array's order.
        httpSettingsXo.setNonProxyHosts(new HashSet<>(Arrays.asList(nonProxyHosts)));
      }
    }
    return httpSettingsXo;
  }

  /**
   * newConfiguration starts as null, so if the copy or the conversion throws, the catch block's
   * removeSecrets(null) finds nothing and does nothing. If setConfiguration throws, the secrets
   * encrypted for the new configuration are deleted before the exception is rethrown.
   */
  public void update(HttpSettingsXo newSettings) {
    HttpClientConfiguration newConfiguration = null;
    try {
      HttpClientConfiguration oldConfiguration = httpClientManager.getConfiguration().copy();
      newConfiguration = convert(newSettings);
      httpClientManager.setConfiguration(newConfiguration);
      removeSecrets(oldConfiguration, newConfiguration);
    }
    catch (Exception e) {
      removeSecrets(newConfiguration);
      throw e;
    }
  }

  /**
   * The HTTP and HTTPS sides are pruned independently, each comparing the old secret on that side
   * only with the new secret on the same side.
   */
  private void removeSecrets(HttpClientConfiguration secretsToPrune, HttpClientConfiguration persistedSecrets) {
    removeHttpSecrets(secretsToPrune, persistedSecrets);
    removeHttpsSecrets(secretsToPrune, persistedSecrets);
  }

  /**
   * The old HTTP secret is removed when the new configuration has no HTTP secret, or has one with
   * a different id. For example, old id "a" with new id "b" removes "a", while new id "a" keeps
   * it.
   */
  private void removeHttpSecrets(HttpClientConfiguration secretsToPrune, HttpClientConfiguration persistedSecrets) {
    Optional<AuthenticationConfiguration> httpAuth = getHttpAuthentication(persistedSecrets);
    if (!httpAuth.map(AuthenticationConfiguration::getSecret).isPresent()) {
      // the persisted configuration holds no secret, so the pruned one is no longer referenced
      getHttpAuthentication(secretsToPrune)
          .map(AuthenticationConfiguration::getSecret)
          .ifPresent(secretsService::remove);
      return;
    }

    // Only reached when the persisted side holds a secret; if the old side has none, nothing is
    // removed.
    httpAuth.map(AuthenticationConfiguration::getSecret).ifPresent(newSecret -> {
      getHttpAuthentication(secretsToPrune)
          .map(AuthenticationConfiguration::getSecret)
          .ifPresent(oldSecret -> {
            if (!StringUtils.equals(oldSecret.getId(), newSecret.getId())) {
              secretsService.remove(oldSecret);
            }
          });
    });
  }

  /**
   * Applies the same rule as removeHttpSecrets to the HTTPS proxy: remove the old secret if the
   * new side has none or has a different id.
   */
  private void removeHttpsSecrets(HttpClientConfiguration secretsToPrune, HttpClientConfiguration persistedSecrets) {
    Optional<AuthenticationConfiguration> httpsAuth = getHttpsAuthentication(persistedSecrets);
    if (!httpsAuth.map(AuthenticationConfiguration::getSecret).isPresent()) {
      // the persisted configuration holds no secret, so the pruned one is no longer referenced
      getHttpsAuthentication(secretsToPrune)
          .map(AuthenticationConfiguration::getSecret)
          .ifPresent(secretsService::remove);
      return;
    }

    httpsAuth.map(AuthenticationConfiguration::getSecret).ifPresent(newSecret -> {
      getHttpsAuthentication(secretsToPrune)
          .map(AuthenticationConfiguration::getSecret)
          .ifPresent(oldSecret -> {
            if (!StringUtils.equals(oldSecret.getId(), newSecret.getId())) {
              secretsService.remove(oldSecret);
            }
          });
    });
  }

  /**
   * Removes both proxy secrets of one configuration without comparing them against anything; a
   * null configuration is a no-op.
   */
  private void removeSecrets(HttpClientConfiguration config) {
    getHttpAuthentication(config).map(AuthenticationConfiguration::getSecret).ifPresent(secretsService::remove);
    getHttpsAuthentication(config).map(AuthenticationConfiguration::getSecret).ifPresent(secretsService::remove);
  }

  /**
   * The Optional is empty if the configuration, its proxy section, the HTTPS server or its
   * authentication is null, so callers never dereference a null.
   */
  private static Optional<AuthenticationConfiguration> getHttpsAuthentication(HttpClientConfiguration config) {
    return Optional.ofNullable(config)
        .map(HttpClientConfiguration::getProxy)
        .map(ProxyConfiguration::getHttps)
        .map(ProxyServerConfiguration::getAuthentication);
  }

  private static Optional<AuthenticationConfiguration> getHttpAuthentication(HttpClientConfiguration config) {
    return Optional.ofNullable(config)
        .map(HttpClientConfiguration::getProxy)
        .map(ProxyConfiguration::getHttp)
        .map(ProxyServerConfiguration::getAuthentication);
  }

  /**
   * Uses empty strings rather than nulls, so a disabled auth block serializes with all of its
   * fields present.
   */
  private AuthSettingsXo createDefaultAuthSettings() {
    AuthSettingsXo auth = new AuthSettingsXo();
    auth.setEnabled(false);
    auth.setUsername("");
    auth.setPassword("");
    auth.setNtlmHost("");
    auth.setNtlmDomain("");
    return auth;
  }

  private ProxySettingsXo createDefaultProxySettings() {
    ProxySettingsXo proxySettingsXo = new ProxySettingsXo();
    proxySettingsXo.setEnabled(false);
    proxySettingsXo.setHost("");
    proxySettingsXo.setPort("");
    proxySettingsXo.setAuthInfo(createDefaultAuthSettings());
    return proxySettingsXo;
  }

  /**
   * Builds the transfer object from a stored proxy server; the absence of authentication maps to
   * the disabled default auth block.
   */
  private ProxySettingsXo copyProxySettings(ProxyServerConfiguration proxyServerConfiguration) {
    ProxySettingsXo proxySettingsXo = new ProxySettingsXo();
    proxySettingsXo.setEnabled(proxyServerConfiguration.isEnabled());
    proxySettingsXo.setHost(proxyServerConfiguration.getHost());
    // The int port becomes text, for example 8080 becomes "8080".
    proxySettingsXo.setPort(String.valueOf(proxyServerConfiguration.getPort()));
    AuthenticationConfiguration authConfig = proxyServerConfiguration.getAuthentication();
    if (authConfig != null) {
      AuthSettingsXo authSettingsXo = configureAuthSettings(authConfig);
      proxySettingsXo.setAuthInfo(authSettingsXo);
    } else {
      proxySettingsXo.setAuthInfo(createDefaultAuthSettings());
    }
    return proxySettingsXo;
  }

  /**
   * A stored authentication object means auth is on, so enabled is always true here. The password
   * is masked as "****", so the stored Secret is never returned to the caller. Subtypes other than
   * the two checked only get the enabled flag.
   */
  private AuthSettingsXo configureAuthSettings(AuthenticationConfiguration authenticationConfiguration) {
    AuthSettingsXo authSettingsXo = new AuthSettingsXo();
    authSettingsXo.setEnabled(Boolean.TRUE);
    if (authenticationConfiguration instanceof UsernameAuthenticationConfiguration) {
      authSettingsXo.setUsername(((UsernameAuthenticationConfiguration) authenticationConfiguration).getUsername());
      authSettingsXo.setPassword("****");
      authSettingsXo.setNtlmHost("");
      authSettingsXo.setNtlmDomain("");
    } else if (authenticationConfiguration instanceof NtlmAuthenticationConfiguration) {
      authSettingsXo.setUsername(((NtlmAuthenticationConfiguration) authenticationConfiguration).getUsername());
      authSettingsXo.setPassword("****");
      authSettingsXo.setNtlmDomain(((NtlmAuthenticationConfiguration) authenticationConfiguration).getDomain());
      authSettingsXo.setNtlmHost(((NtlmAuthenticationConfiguration) authenticationConfiguration).getHost());
    }
    return authSettingsXo;
  }

  /**
   * Starts from a new configuration rather than the current one, so any field left unset here is
   * dropped. A blank user agent, or a null timeout or retries, stays unset, and reads then fall
   * back to the customizer defaults. An empty or null non-proxy host set is also left unset. A
   * proxy section is always attached, even when empty.
   */
  private HttpClientConfiguration convert(final HttpSettingsXo xo) {
    HttpClientConfiguration configuration = httpClientManager.newConfiguration();

    // Set up Connection settings
    ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
    if (!Strings2.isBlank(xo.getUserAgent())) {
      connectionConfiguration.setUserAgentSuffix(xo.getUserAgent());
    }
    if (Objects.nonNull(xo.getTimeout())) {
      // The seconds count becomes a Time, for example 30 becomes 30 seconds, which toSecondsI
      // turns back into 30 on read.
      connectionConfiguration.setTimeout(Time.seconds(xo.getTimeout()));
    }
    if (Objects.nonNull(xo.getRetries())) {
      connectionConfiguration.setRetries(xo.getRetries());
    }
    configuration.setConnection(connectionConfiguration);

    // Set up Proxy configuration
    ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
    if (Objects.nonNull(xo.getNonProxyHosts()) && !xo.getNonProxyHosts().isEmpty()) {
      proxyConfiguration.setNonProxyHosts(xo.getNonProxyHosts().toArray(new String[0]));
    }

    // HTTP Proxy
    if (Objects.nonNull(xo.getHttpProxy()) && Boolean.TRUE.equals(xo.getHttpProxy().getEnabled())) {
      ProxyServerConfiguration proxyServerConfiguration = createProxyServerConfiguration(xo.getHttpProxy());
      proxyConfiguration.setHttp(proxyServerConfiguration);
    }

    // HTTPS Proxy
    if (Objects.nonNull(xo.getHttpsProxy()) && Boolean.TRUE.equals(xo.getHttpsProxy().getEnabled())) {
      ProxyServerConfiguration proxyServerConfiguration = createProxyServerConfiguration(xo.getHttpsProxy());
      proxyConfiguration.setHttps(proxyServerConfiguration);
    }

    configuration.setProxy(proxyConfiguration);

    return configuration;
  }

  private ProxyServerConfiguration createProxyServerConfiguration(final ProxySettingsXo proxySettingsXo) {
    ProxyServerConfiguration proxyServerConfiguration = new ProxyServerConfiguration();
    // Callers only pass proxies already checked as enabled, so this is true in practice.
    proxyServerConfiguration.setEnabled(Boolean.TRUE.equals(proxySettingsXo.getEnabled()));
    proxyServerConfiguration.setHost(proxySettingsXo.getHost());
    // A blank port leaves the port unset. A non-numeric value such as "80a" makes Integer.parseInt
    // throw NumberFormatException, which aborts the conversion.
    if (!Strings2.isBlank(proxySettingsXo.getPort())) {
      proxyServerConfiguration.setPort(Integer.parseInt(proxySettingsXo.getPort()));
    }
    // Authentication, and so an encrypted secret, is created only when the auth block is
    // explicitly enabled.
    if (proxySettingsXo.getAuthInfo() != null && Boolean.TRUE.equals(proxySettingsXo.getAuthInfo().getEnabled())) {
      proxyServerConfiguration.setAuthentication(createAuthenticationConfiguration(proxySettingsXo.getAuthInfo()));
    }

    return proxyServerConfiguration;
  }

  private AuthenticationConfiguration createAuthenticationConfiguration(final AuthSettingsXo authSettingsXo) {
    AuthenticationConfiguration authentication;
    // NTLM is chosen if either the domain or the host is non-blank. For example, domain "CORP"
    // with a blank host yields an NtlmAuthenticationConfiguration.
    if (Strings2.isBlank(authSettingsXo.getNtlmDomain()) && Strings2.isBlank(authSettingsXo.getNtlmHost())) {
      UsernameAuthenticationConfiguration usernameConfig = new UsernameAuthenticationConfiguration();
      usernameConfig.setUsername(authSettingsXo.getUsername());
      // A null password leaves the password unset and creates no Secret.
      encryptPassword(authSettingsXo.getPassword()).ifPresent(usernameConfig::setPassword);
      authentication = usernameConfig;
    }
    else {
      NtlmAuthenticationConfiguration ntlmConfig = new NtlmAuthenticationConfiguration();
      ntlmConfig.setUsername(authSettingsXo.getUsername());
      encryptPassword(authSettingsXo.getPassword()).ifPresent(ntlmConfig::setPassword);
      ntlmConfig.setDomain(authSettingsXo.getNtlmDomain());
      ntlmConfig.setHost(authSettingsXo.getNtlmHost());
      authentication = ntlmConfig;
    }

    return authentication;
  }
  private Optional<Secret> encryptPassword(String password)
  {
    if (password != null) {
      // Encrypts under the "authentication-config" label for the current user. The returned
      // Secret's id is what the pruning methods later compare against the previous secret's id.
      return Optional.of(secretsService.encryptMaven("authentication-config", password.toCharArray(), UserIdHelper.get()));
    }
    return Optional.empty();
  }
}
