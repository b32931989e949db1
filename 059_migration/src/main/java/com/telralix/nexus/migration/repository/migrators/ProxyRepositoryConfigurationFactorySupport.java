/*
 * Builds a proxy repository Configuration from a flat map of source settings. create gets a fresh
 * configuration from repositoryManager, sets the recipe name, then fills the storage, proxy,
 * negativeCache and httpclient sections, and the firewall section when auditing is on. Most values
 * are copied unchanged, so a missing key usually stores null. Passwords go through the injected
 * PasswordHelper, so setPasswordHelper must run before create handles a source with username or
 * ntlm authentication.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.security.PasswordHelper;

public abstract class ProxyRepositoryConfigurationFactorySupport
    extends RepositoryConfigurationFactorySupport
{
  /**
   * These are literal flat keys of the input map, dots included, not nested paths.
   */
  @VisibleForTesting
  static final String REMOTE_AUTH_TYPE = "remoteAuth.type";

  @VisibleForTesting
  static final String REMOTE_AUTH_USERNAME = "remoteAuth.username";

  @VisibleForTesting
  static final String REMOTE_AUTH_PASSWORD = "remoteAuth.password";

  @VisibleForTesting
  static final String REMOTE_AUTH_NTLM_HOST = "remoteAuth.ntlmHost";

  @VisibleForTesting
  static final String REMOTE_AUTH_NTLM_DOMAIN = "remoteAuth.ntlmDomain";

  @VisibleForTesting
  static final String REMOTE_CONNECTION_TIMEOUT = "remoteConn.timeout";

  @VisibleForTesting
  static final String REMOTE_CONNECTION_RETRY_COUNT = "remoteConn.retryCount";

  private static final String REMOTE_CONNECTION_QUERY = "remoteConn.query";

  @VisibleForTesting
  static final String REMOTE_CONNECTION_USER_AGENT = "remoteConn.userAgent";

  @VisibleForTesting
  static final String REMOTE_CONNECTION_ENABLE_CIRCULAR_REDIRECTS = "remoteConn.enableCircularRedirects";

  @VisibleForTesting
  static final String REMOTE_CONNECTION_ENABLE_COOKIES = "remoteConn.enableCookies";

  private static final String USE_TRUSTSTORE = "useTrustStore";

  private static final String AUDIT_ENABLED_KEY = "auditEnabled";

  private static final String AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  private static final String QUARANTINE_ENABLED_TIMESTAMP_KEY = "quarantineEnabledTimestamp";

  private static final String QUARANTINE_LAST_UPDATED_TIMESTAMP_KEY = "quarantineLastUpdatedTimestamp";

  /**
   * Upper bound, in seconds, for the migrated connection timeout; larger values are clamped to it.
   */
  private static final int MAX_CONNECTION_TIMEOUT = 3600;

  private static final Logger log = LoggerFactory.getLogger(ProxyRepositoryConfigurationFactorySupport.class);

  /**
   * Set by setter injection; used only when the source has username or ntlm authentication.
   */
  private PasswordHelper passwordHelper;

  /**
   * Each helper writes its own attribute section, so their order does not change the result.
   */
  @Override
  public Configuration create(final Map<String, Object> input) {
    Configuration config = repositoryManager.newConfiguration();

    config.setRecipeName(getRecipeName());

    migrateContentTypeValidationConfiguration(config, input);
    migrateProxyConfiguration(config, input);
    migrateNegativeCacheConfiguration(config, input);
    migrateHttpClientConfiguration(config, input);
    migrateFirewallConfiguration(config, input);

    return config;
  }

  /**
   * Copies the remote URL and the content and metadata max ages into the proxy section without
   * conversion; absent keys become null.
   */
  private void migrateProxyConfiguration(final Configuration config, final Map<String, Object> input) {
    NestedAttributesMap attributes = config.attributes("proxy");
    attributes.set(REMOTE_URL, input.get(REMOTE_URL));
    attributes.set(CONTENT_MAX_AGE, input.get(CONTENT_MAX_AGE));
    attributes.set(METADATA_MAX_AGE, input.get(METADATA_MAX_AGE));
  }

  /**
   * Maps the not-found cache flag and its time-to-live onto the negativeCache keys enabled and
   * timeToLive.
   */
  private void migrateNegativeCacheConfiguration(final Configuration config, final Map<String, Object> input) {
    NestedAttributesMap attributes = config.attributes("negativeCache");
    attributes.set("enabled", input.get(NFC_ACTIVE));
    attributes.set("timeToLive", input.get(NFC_TIME_TO_LIVE));
  }

  /**
   * Authentication and connection settings go into their own child maps of httpclient; autoBlock
   * sits directly in httpclient.
   */
  private void migrateHttpClientConfiguration(final Configuration config, final Map<String, Object> input) {
    NestedAttributesMap attributes = config.attributes("httpclient");
    migrateHttpClientAuthenticationConfiguration(attributes, input);
    migrateHttpClientConnectionConfiguration(attributes, input);
    attributes.set(AUTO_BLOCK, input.get(AUTO_BLOCK));
  }

  private void migrateHttpClientConnectionConfiguration(
      final NestedAttributesMap httpClientConfig,
      final Map<String, Object> input)
  {
    NestedAttributesMap connConfig = httpClientConfig.child("connection");

    // A missing timeout leaves connection.timeout unset. The value must be an Integer in
    // milliseconds; toSeconds truncates, so 1500 becomes 1 and 999 becomes 0, while 7200000
    // becomes 7200 and is then clamped to 3600.
    if (input.get(REMOTE_CONNECTION_TIMEOUT) != null) {
      // HTTP connection timeout in seconds instead of milliseconds
      long connectionTimeout = TimeUnit.MILLISECONDS.toSeconds((Integer)input.get(REMOTE_CONNECTION_TIMEOUT));

      // Limit HTTP connection timeout to 3600 seconds
      if (connectionTimeout > MAX_CONNECTION_TIMEOUT) {
        // The clamp is reported both to the application log and through StepContext.getCurrent.
        log.warn("Limiting HTTP connection timeout from {} to {}", connectionTimeout, MAX_CONNECTION_TIMEOUT);
        StepContext.getCurrent()
            .log("Limiting HTTP connection timeout from %d to %d", connectionTimeout, MAX_CONNECTION_TIMEOUT);

        connectionTimeout = MAX_CONNECTION_TIMEOUT;
      }

      // The value fits an int because it comes from an Integer divided down to seconds and is
      // capped at 3600.
      connConfig.set("timeout", (int)connectionTimeout);
    }

    connConfig.set("retries", input.get(REMOTE_CONNECTION_RETRY_COUNT));
    connConfig.set("userAgentSuffix", input.get(REMOTE_CONNECTION_USER_AGENT));

    // Query parameters are not carried over: a non-blank value is only logged, and when the key is
    // present its value must be a String.
    String query = (String) input.get(REMOTE_CONNECTION_QUERY);
    if (StringUtils.isNotBlank(query)) {
      log.warn("Additional URL parameters are no longer supported, ignoring: {}", query);
      StepContext.getCurrent().log("Additional URL parameters are no longer supported, ignoring: %s", query);
    }

    connConfig.set("useTrustStore", input.get(USE_TRUSTSTORE));
    connConfig.set("enableCircularRedirects", input.get(REMOTE_CONNECTION_ENABLE_CIRCULAR_REDIRECTS));
    connConfig.set("enableCookies", input.get(REMOTE_CONNECTION_ENABLE_COOKIES));
  }

  private void migrateHttpClientAuthenticationConfiguration(
      final NestedAttributesMap httpClientConfg,
      final Map<String, Object> input)
  {
    // Only the types username and ntlm create the authentication child; any other or missing type
    // leaves httpclient without authentication. ntlm adds host and domain to the same username and
    // password fields.
    if ("username".equals(input.get(REMOTE_AUTH_TYPE))) {
      NestedAttributesMap authConfig = httpClientConfg.child("authentication");
      authConfig.set("type", "username");
      authConfig.set("username", input.get(REMOTE_AUTH_USERNAME));
      // The stored password is whatever passwordHelper.tryDecrypt returns for the source value.
      authConfig.set("password", passwordHelper.tryDecrypt((String)input.get(REMOTE_AUTH_PASSWORD)));
    }
    else if ("ntlm".equals(input.get(REMOTE_AUTH_TYPE))) {
      NestedAttributesMap authConfig = httpClientConfg.child("authentication");
      authConfig.set("type", "ntlm");
      authConfig.set("username", input.get(REMOTE_AUTH_USERNAME));
      authConfig.set("password", passwordHelper.tryDecrypt((String)input.get(REMOTE_AUTH_PASSWORD)));
      authConfig.set("ntlmHost", input.get(REMOTE_AUTH_NTLM_HOST));
      authConfig.set("ntlmDomain", input.get(REMOTE_AUTH_NTLM_DOMAIN));
    }
  }

  /**
   * The firewall section is written only when auditEnabled is Boolean.TRUE; the string "true" or a
   * missing key skips it. Values are stored as strings.
   */
  private void migrateFirewallConfiguration(final Configuration config, final Map<String, Object> input) {
    if (Boolean.TRUE.equals(input.get(AUDIT_ENABLED_KEY))) {
      NestedAttributesMap firewallConfig = config.attributes("firewall");
      firewallConfig.set(AUDIT_ENABLED_KEY, Boolean.TRUE.toString());
      firewallConfig.set(AUDIT_TIMESTAMP_KEY, toStringOrNull(input.get(AUDIT_TIMESTAMP_KEY)));
      firewallConfig.set(QUARANTINE_ENABLED_TIMESTAMP_KEY, toStringOrNull(input.get(QUARANTINE_ENABLED_TIMESTAMP_KEY)));
      // The input key is quarantineLastUpdatedTimestamp, while the stored key is
      // quarantineLastUpdateTimestamp.
      firewallConfig.set("quarantineLastUpdateTimestamp", toStringOrNull(input.get(QUARANTINE_LAST_UPDATED_TIMESTAMP_KEY)));
    }
  }

  /**
   * Keeps null as null instead of producing the string "null".
   */
  private String toStringOrNull(final Object value) {
    return value != null ? value.toString() : null;
  }

  /**
   * A null helper is rejected here with a NullPointerException from checkNotNull.
   */
  @Inject
  public void setPasswordHelper(final PasswordHelper passwordHelper) {
    this.passwordHelper = Preconditions.checkNotNull(passwordHelper);
  }
}
