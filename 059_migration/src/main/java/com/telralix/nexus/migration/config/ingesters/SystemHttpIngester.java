/*
 * Migrates the source server's outbound HTTP settings: connection timeout, retries and user-agent
 * suffix, plus optional HTTP and HTTPS proxies with username or NTLM authentication and a list of
 * non-proxy hosts. ingest fetches the settings and drops or clamps values the new system does not
 * accept, logging each change to both the logger and the current step context. It then builds a
 * fresh HttpClientConfiguration and saves it. Next it calls the same endpoint again over the new
 * settings; if that fails, it restores the earlier proxy and authentication but keeps the migrated
 * connection settings.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.config.HttpXO;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.config.AuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.NonProxyHostsValidator;
import org.sonatype.nexus.httpclient.config.NtlmAuthenticationConfiguration;
import org.sonatype.nexus.httpclient.config.ProxyConfiguration;
import org.sonatype.nexus.httpclient.config.ProxyServerConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;
import org.sonatype.nexus.security.PasswordHelper;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(SystemHttpIngester.NAME)
@Singleton
public class SystemHttpIngester
    extends ConfigurationIngesterSupport
{
  public static final String NAME = "system.http";

  private final HttpClientManager httpClientManager;

  private final PasswordHelper passwordHelper;

  private final SecretsService secretsService;

  /**
   * Used both for the initial read and for the connectivity check after the new settings are
   * applied.
   */
  @VisibleForTesting
  public interface HttpEndpoint
      extends Endpoint<HttpXO>
  {
  }

  @Inject
  public SystemHttpIngester(
      final HttpClientManager httpClientManager,
      final PasswordHelper passwordHelper,
      final SecretsService secretsService)
  {
    this.httpClientManager = checkNotNull(httpClientManager);
    this.passwordHelper = checkNotNull(passwordHelper);
    this.secretsService = checkNotNull(secretsService);
  }

  @Override
  public void ingest() {
    // Captured once, so every message in this run goes to the same step log.
    final StepContext context = StepContext.getCurrent();
    HttpXO config = get(HttpEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // A query string is only reported; it never reaches the new configuration.
    if (config.getQueryString() != null) {
      log.warn("Additional URL parameters are no longer supported, ignoring: {}", config.getQueryString());
      context.log("Additional URL parameters are no longer supported, ignoring: %s", config.getQueryString());
    }

    // One hour in milliseconds, 3,600,000. For example, a source timeout of 7,200,000 is lowered
    // to this value, while a null timeout is left alone.
    long maxConnectionTimeout = TimeUnit.SECONDS.toMillis(TimeUnit.HOURS.toSeconds(1));
    if (config.getConnectionTimeout() != null && config.getConnectionTimeout() > maxConnectionTimeout) {
      log.warn("Limiting HTTP connection timeout from {} to {}", config.getConnectionTimeout(),
          maxConnectionTimeout);
      context.log("Limiting HTTP connection timeout from %d to %d", config.getConnectionTimeout(),
          maxConnectionTimeout);
      config.setConnectionTimeout((int) maxConnectionTimeout);
    }
    if (config.getNonProxyHosts() != null) {
      // Invalid patterns are gathered first only so each can be logged. The list is then rebuilt
      // from the valid entries in their original order, so an all-invalid list ends up empty
      // rather than null.
      final String[] invalid =
          Arrays.stream(config.getNonProxyHosts()).filter(Predicate.not(NonProxyHostsValidator::isValid))
              .toArray(String[]::new);
      for (String host : invalid) {
        log.warn("Invalid nonProxyHost pattern, ignoring: {}", host);
        context.log("Invalid nonProxyHost pattern, ignoring: %s", host);
      }
      config.setNonProxyHosts(Arrays.stream(config.getNonProxyHosts()).filter(NonProxyHostsValidator::isValid)
          .toArray(String[]::new));
    }
    // Built once and copied into both the new configuration and the rollback configuration, so the
    // two never share one instance.
    final ConnectionConfiguration migratedConnectionConfiguration = new ConnectionConfiguration();
    migratedConnectionConfiguration.setTimeout(asTime(config.getConnectionTimeout()));
    migratedConnectionConfiguration.setRetries(config.getConnectionRetries());
    migratedConnectionConfiguration.setUserAgentSuffix(config.getUserAgentCustomizationString());

    // Copied before the new settings are saved, so the old proxy and authentication can still be
    // restored if the connectivity check fails.
    final HttpClientConfiguration originalConfiguration = httpClientManager.getConfiguration().copy();
    final HttpClientConfiguration configuration = httpClientManager.newConfiguration();

    configuration.setConnection(migratedConnectionConfiguration.copy());
    // A new ProxyConfiguration replaces whatever proxy the fresh configuration had. Either scheme
    // stays null when asProxyServerConfiguration rejects its host or port.
    configuration.setProxy(new ProxyConfiguration());
    configuration.getProxy().setHttp(asProxyServerConfiguration(
        config.getHttpProxyHost(),
        config.getHttpProxyPort(),
        config.getHttpProxyUsername(),
        decrypt(config.getHttpProxyPassword()),
        config.getHttpProxyNtlmHost(),
        config.getHttpProxyNtlmDomain()));
    configuration.getProxy().setHttps(asProxyServerConfiguration(config.getHttpsProxyHost(),
        config.getHttpsProxyPort(),
        config.getHttpsProxyUsername(),
        decrypt(config.getHttpsProxyPassword()),
        config.getHttpsProxyNtlmHost(),
        config.getHttpsProxyNtlmDomain()));
    configuration.getProxy().setNonProxyHosts(config.getNonProxyHosts());

    // If saving throws, the secrets created by asAuthenticationConfiguration for either proxy are
    // removed, and the original exception is rethrown so the step fails.
    try {
      httpClientManager.setConfiguration(configuration);
    }
    catch (Exception ex) {
      // remove the nested proxy secrets when the configuration could not be saved
      if (configuration.getProxy().getHttp() != null &&
          configuration.getProxy().getHttp().getAuthentication() != null &&
          configuration.getProxy().getHttp().getAuthentication().getSecret() != null) {
        secretsService.remove(configuration.getProxy().getHttp().getAuthentication().getSecret());
      }
      if (configuration.getProxy().getHttps() != null &&
          configuration.getProxy().getHttps().getAuthentication() != null &&
          configuration.getProxy().getHttps().getAuthentication().getSecret() != null) {
        secretsService.remove(configuration.getProxy().getHttps().getAuthentication().getSecret());
      }
      throw ex;
    }

    // Fetches the settings again only to see whether the endpoint is still reachable through the
    // new proxy; the result is discarded.
    try {
      get(HttpEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));
    }
    catch (ProcessingException | WebApplicationException e) {
      // Only the connection part of the migration survives this rollback; proxy and authentication
      // return to what they were before this step.
      HttpClientConfiguration defaultConfiguration = httpClientManager.newConfiguration();
      defaultConfiguration.setConnection(migratedConnectionConfiguration.copy());
      // rolling back to original configuration specifically skipping proxy settings
      defaultConfiguration.setProxy(originalConfiguration.getProxy());
      defaultConfiguration.setAuthentication(originalConfiguration.getAuthentication());
      httpClientManager.setConfiguration(defaultConfiguration);

      log.warn(
          "Skipping HTTP(S) proxy settings, connection to Nexus 2 failed using new settings. " +
              "Please manually configure the HTTP proxy settings after the upgrade is done.",
          e);
      context.log(
          "Skipping HTTP(S) proxy settings, connection to Nexus 2 failed using new settings (cause: %s). " +
              "Please manually configure the HTTP proxy settings after the upgrade is done.", e);
    }
  }

  /**
   * Reads the value as milliseconds and passes null through, so a missing timeout leaves the
   * connection timeout unset.
   */
  private Time asTime(final Number millis) {
    return millis != null ? new Time(millis.longValue(), TimeUnit.MILLISECONDS) : null;
  }

  private ProxyServerConfiguration asProxyServerConfiguration(
      final String host,
      final Integer port,
      final String username,
      final String password,
      final String ntlmHost,
      final String ntlmDomain)
  {
    // A null or zero port, or a null or whitespace-only host, means no proxy for this scheme; for
    // example, a named host with port 0 yields null.
    if (port == null || port == 0 || host == null || host.trim().isEmpty()) {
      return null;
    }

    ProxyServerConfiguration proxyServerConfiguration = new ProxyServerConfiguration();
    proxyServerConfiguration.setEnabled(true);
    proxyServerConfiguration.setHost(host);
    proxyServerConfiguration.setPort(port);
    // Authentication is null when neither a username nor a password was given.
    proxyServerConfiguration.setAuthentication(asAuthenticationConfiguration(username, password, ntlmHost, ntlmDomain));

    return proxyServerConfiguration;
  }

  private AuthenticationConfiguration asAuthenticationConfiguration(
      final String username,
      final String password,
      final String ntlmHost,
      final String ntlmDomain)
  {
    // Returns null only when both are missing; a username without a password yields authentication
    // with no password set.
    if (username == null && password == null) {
      return null;
    }

    // Either an NTLM host or an NTLM domain, even just one of them, selects NTLM authentication;
    // otherwise plain username authentication is used.
    if (ntlmHost == null && ntlmDomain == null) {
      UsernameAuthenticationConfiguration usernameAuthenticationConfiguration =
          new UsernameAuthenticationConfiguration();
      usernameAuthenticationConfiguration.setUsername(username);
      if (password != null) {
        // The plain password becomes a secret tied to the current user; that secret is what ingest
        // removes if saving the configuration fails.
        usernameAuthenticationConfiguration
            .setPassword(secretsService.encryptMaven("authentication-config", password.toCharArray(), UserIdHelper.get()));
      }

      return usernameAuthenticationConfiguration;
    }

    NtlmAuthenticationConfiguration ntlmAuthenticationConfiguration = new NtlmAuthenticationConfiguration();
    ntlmAuthenticationConfiguration.setUsername(username);
    if (password != null) {
      ntlmAuthenticationConfiguration
          .setPassword(secretsService.encryptMaven("authentication-config", password.toCharArray(), UserIdHelper.get()));
    }

    ntlmAuthenticationConfiguration.setHost(ntlmHost);
    ntlmAuthenticationConfiguration.setDomain(ntlmDomain);

    return ntlmAuthenticationConfiguration;
  }

  /**
   * Applied to proxy passwords read from the source before they are re-encrypted as secrets.
   */
  private String decrypt(String sensitive) {
    return passwordHelper.tryDecrypt(sensitive);
  }
}
