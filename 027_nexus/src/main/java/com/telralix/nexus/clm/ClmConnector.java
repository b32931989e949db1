/*
 * Looks up the CLM capability in the capability registry, reads its ClmConfiguration, and turns it
 * into HTTP client settings and builders for calls to the server; configure stores a new
 * configuration by updating or adding that capability. getRestConfiguration,
 * getHttpClientUtilsConfiguration and the no-argument createHttpClientBuilder all start from
 * getConfiguration and end in the four-argument createHttpClientBuilder. getClmFeatures reads the
 * features list with the stored-configuration builder, and getHasFirewall calls it and remembers
 * the answer. Two pieces of state are shared: a static features cache holding one entry that
 * expires 60 minutes after being written, and the last configuration checked together with its
 * firewall result.
 */
package com.telralix.nexus.clm;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.capability.ClmCapability;
import com.telralix.nexus.clm.internal.capability.ClmCapabilityDescriptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.crypto.secrets.DecryptedSecret;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpClientPlan;
import org.sonatype.nexus.httpclient.PreemptiveAuthHttpRequestInterceptor;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * ClmConnector.
 * Provides access to the IQ Server API.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ClmConnector
    extends ComponentSupport
{
  /**
   * Appended to the server URL after slashes at both of its ends are stripped.
   */
  private static final String FEATURES_URI = "/rest/product/features";

  private static final String FEATURES_FIREWALL = "firewall";

  /**
   * The only cache key and independent of URL, so a features list fetched for one server is
   * returned for any url argument until the entry expires.
   */
  private static final String FEATURES_KEY = "features";

  private final CapabilityRegistry capabilityRegistry;

  private final HttpClientManager httpClientManager;

  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Configuration last passed to the features query in getHasFirewall; compared through
   * ClmConfiguration.equals to decide whether to query again.
   */
  private Optional<ClmConfiguration> previousConfiguration = Optional.empty();

  /**
   * Firewall result last obtained for previousConfiguration; false when that query failed.
   */
  private boolean previousHasFirewall;

  /**
   * Static, so the entry outlives this instance; a response without a body is never stored, so
   * that case is retried on the next call.
   */
  private static final Cache<String, List<String>> featuresCache = CacheBuilder.newBuilder()
          .expireAfterWrite(60, TimeUnit.MINUTES)
          .build();

  @Autowired
  public ClmConnector(final CapabilityRegistry capabilityRegistry,
                      final HttpClientManager httpClientManager)
  {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.httpClientManager = checkNotNull(httpClientManager);
  }

  @Nullable
  public ClmConfiguration getConfiguration() {
    // Takes the first capability of the CLM type, including capabilities that are not exposed, and
    // returns its configuration; returns null when none is registered, which is the test
    // isConfigured makes.
    return getClmCapabilityReference()
            .map(r -> r.capabilityAs(ClmCapability.class).getConfig())
            .orElse(null);
  }

  public boolean isConfigured() {
    return getConfiguration() != null;
  }

  /**
   * Both this and isEnabled report false when no CLM capability exists, instead of throwing.
   */
  public boolean isActive() {
    return getClmCapabilityReference().map(r -> r.context().isActive()).orElse(false);
  }

  public boolean isEnabled() {
    return getClmCapabilityReference().map(r -> r.context().isEnabled()).orElse(false);
  }

  /**
   * Same lookup as getClmCapabilityReference; returns false when no capability is registered.
   */
  public boolean isFailOpenModeEnabled() {
    return capabilityRegistry.get(
            CapabilityReferenceFilterBuilder.capabilities()
                    .withType(ClmCapabilityDescriptor.TYPE)
                    .includeNotExposed()
        ).stream()
        .findFirst()
        .map(cr -> cr.capabilityAs(ClmCapability.class).getConfig().isFailOpenModeEnabled())
        .orElse(false);
  }

  /**
   * Configures or reconfigures.
   *
   * @param config  new configuration to set
   * @param enabled whether capability should be enabled (set null to preserve existing state)
   */
  public ClmConnector configure(final ClmConfiguration config, @Nullable final Boolean enabled) {
    // An existing capability keeps its id and notes and, when enabled is null, its current enabled
    // state. Otherwise a new one is added with no notes, enabled unless false is passed. In both
    // cases the properties come from asMap, which includes the password secret id.
    Optional<? extends CapabilityReference> capabilityReference = getClmCapabilityReference();
    if (capabilityReference.isPresent()) {
      CapabilityReference reference = capabilityReference.get();

      capabilityRegistry.update(reference.context().id(),
          enabled != null ? enabled : reference.context().isEnabled(),
          reference.context().notes(),
          config.asMap());
    }
    else {
      capabilityRegistry.add(ClmCapabilityDescriptor.TYPE, enabled != null ? enabled : true, null, config.asMap());
    }

    return this;
  }

  /**
   * Obtain reference to CLM capability.
   */
  private Optional<CapabilityReference> getClmCapabilityReference() {
    return capabilityRegistry.get(
            CapabilityReferenceFilterBuilder.capabilities()
                    .withType(ClmCapabilityDescriptor.TYPE)
                    .includeNotExposed()
        ).stream()
        .findFirst();
  }

  /**
   * Generate the configuration for the REST Client
   */
  public RestClientConfiguration getRestConfiguration() {
    // Throws IllegalStateException when no capability exists. PKI takes the three-argument
    // overload, so no username or password reaches the client builder. Any other type needs both a
    // username and a decrypted password, or it throws IllegalStateException.
    ClmConfiguration config = getConfiguration();
    checkState(config != null, "IQ Server has not been configured");

    if (ClmAuthenticationType.PKI == config.getAuthenticationType()) {
      return getRestConfiguration(config.getUrl(), config.getUseTrustStore(), config.getTimeout());
    }

    String username = config.getUsername();
    String password = config.getPassword();
    checkState(username != null && password != null, "IQ Server credentials are not yet available");

    return getRestConfiguration(config.getUrl(), config.getUseTrustStore(),
        config.getTimeout(), username, password);
  }

  /**
   * Generate the configuration for the Http Client
   */
  public HttpClientUtils.Configuration getHttpClientUtilsConfiguration() {
    // Same checks as getRestConfiguration, producing the HttpClientUtils form instead.
    ClmConfiguration config = getConfiguration();
    checkState(config != null, "IQ Server has not been configured");

    if (ClmAuthenticationType.PKI == config.getAuthenticationType()) {
      return getHttpClientUtilsConfiguration(config.getUrl(), config.getUseTrustStore(), config.getTimeout());
    }

    String username = config.getUsername();
    String password = config.getPassword();
    checkState(username != null && password != null, "IQ Server credentials are not yet available");

    return getHttpClientUtilsConfiguration(config.getUrl(), config.getUseTrustStore(),
        config.getTimeout(), username, password);
  }

  /**
   * Generate the configuration for the REST Client using user supplied information.
   */
  public RestClientConfiguration getRestConfiguration(String url, boolean useTrustStore, Integer timeout) {
    return getRestConfiguration(url, useTrustStore, timeout, null, null);
  }

  /**
   * Generate the configuration for the REST Client using user supplied information.
   */
  public RestClientConfiguration getRestConfiguration(String url, boolean useTrustStore, Integer timeout,
                                                      String username, String password) {
    RestClientConfiguration result = new RestClientConfiguration();
    result.setServerUrl(url);
    // The provider is a lambda, so no client is built here; each time the REST client asks for
    // one, a new builder is made from the captured values.
    result.setHttpClientProvider(getHttpClientProvider(useTrustStore, timeout, username, password));

    return result;
  }

  /**
   * Generate the configuration for the Http Client using user supplied information.
   */
  public HttpClientUtils.Configuration getHttpClientUtilsConfiguration(String url, boolean useTrustStore,
                                                                       Integer timeout) {
    return getHttpClientUtilsConfiguration(url, useTrustStore, timeout, null, null);
  }

  public HttpClientUtils.Configuration getHttpClientUtilsConfiguration(String url, boolean useTrustStore,
                                                                       Integer timeout,
                                                                       String username, String password) {
    HttpClientUtils.Configuration config = new HttpClientUtils.Configuration();
    config.setServerUrl(url);
    // The lambda ignores its argument and makes a new builder on each call from the captured
    // values.
    config.setHttpClientProvider(c -> createHttpClientBuilder(useTrustStore, timeout, username, password));

    return config;
  }

  /**
   * Generates the Http Client Provider using user supplied information.
   */
  RestClientConfiguration.HttpClientProvider getHttpClientProvider(boolean useTrustStore, Integer timeout,
                                                                   String username, String password) {
    return (restClientConfiguration) -> createHttpClientBuilder(useTrustStore, timeout, username, password);
  }

  /**
   * Generates the Http Client Builder using user supplied information.
   */
  public HttpClientBuilder createHttpClientBuilder(boolean useTrustStore, Integer timeout,
                                                   String username, String password) {
    // Starts from the manager's default configuration. Authentication is attached only when both
    // username and password are non-null, so PKI callers, which pass nulls, get none. Timeout
    // counts seconds, so 30 becomes Time.seconds(30); null leaves the connection default.
    HttpClientConfiguration configuration = httpClientManager.newConfiguration();

    if (username != null && password != null) {
      UsernameAuthenticationConfiguration authentication = new UsernameAuthenticationConfiguration();
      authentication.setUsername(username);
      authentication.setPassword(new DecryptedSecret(password.toCharArray()));
      configuration.setAuthentication(authentication);
    }

    ConnectionConfiguration connection = new ConnectionConfiguration();
    configuration.setConnection(connection);
    connection.setUseTrustStore(useTrustStore);
    connection.setEnableCookies(true);

    if (timeout != null) {
      connection.setTimeout(Time.seconds(timeout));
    }

    // super.customize runs first to apply the configuration. The client then reads system
    // properties, and the preemptive-auth interceptor is placed ahead of the other request
    // interceptors.
    return httpClientManager.prepare(new ConfigurationCustomizer(configuration)
    {
      @Override
      public void customize(final HttpClientPlan plan) {
        super.customize(plan);

        plan.getClient().useSystemProperties();
        plan.getClient().addInterceptorFirst(new PreemptiveAuthHttpRequestInterceptor());
      }
    });
  }

  /**
   * Generates the Http Client Builder using stored configuration.
   */
  public HttpClientBuilder createHttpClientBuilder() {
    // Unlike getRestConfiguration, this does not branch on authentication type: credentials are
    // attached whenever the stored username and decrypted password are both non-null.
    ClmConfiguration config = getConfiguration();
    checkState(config != null, "IQ Server has not been configured");

    return createHttpClientBuilder(config.getUseTrustStore(), config.getTimeout(),
        config.getUsername(), config.getPassword());
  }

  /**
   * Fetches CLM features from IQ server. Throws exception if IQ rejects the credentials.
   *
   * @return Optional with populated or empty list of features
   */
  public Optional<List<String>> getClmFeatures(final String url) throws IOException {
    List<String> cachedFeatures = featuresCache.getIfPresent(FEATURES_KEY);
    if (cachedFeatures == null) {
      String endPoint = String.format("%s%s", StringUtils.strip(url, "/"), FEATURES_URI);
      HttpGet httpGet = new HttpGet(endPoint);

      try (
          CloseableHttpClient client = createHttpClientBuilder().build();
          CloseableHttpResponse response = client.execute(httpGet))
      {
        // A 401 becomes an IOException. Any other status, error codes included, has its body
        // parsed as a JSON string array, and a body that is not one throws Jackson's exception,
        // which is an IOException.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
          throw new IOException("Invalid credentials");
        }

        HttpEntity entity = response.getEntity();
        // With no entity nothing is cached and an empty Optional is returned, so the next call
        // asks the server again.
        if (entity != null) {
          String responseBody = EntityUtils.toString(entity);
          cachedFeatures = Arrays.asList(objectMapper.readValue(responseBody, String[].class));
          featuresCache.put(FEATURES_KEY, cachedFeatures);
        }
      }
    }
    return Optional.ofNullable(cachedFeatures);
  }

  /**
   * Checks if the CLM firewall feature exists.
   *
   * @return true if the firewall feature exist.
   * @throws RuntimeException if could not gather the list of features.
   */
  public boolean getHasFirewall() {
    // The server is queried only when the configuration differs from the one last queried;
    // otherwise the last result is returned.
    ClmConfiguration clmConfiguration = getConfiguration();
    // Queries only when the current configuration is non-null and the capability is enabled. The
    // remembered configuration is set and the result reset to false before the request. If the
    // request throws, later calls with the same configuration return false without retrying until
    // the configuration changes.
    if (!previousConfiguration.isPresent() || !previousConfiguration.get().equals(clmConfiguration)) {
      if (clmConfiguration != null && isEnabled()) {
        try {
          previousConfiguration = Optional.of(clmConfiguration);
          previousHasFirewall = false;
          // A missing features list counts as empty, which means no firewall.
          List<String> features = getClmFeatures(clmConfiguration.getUrl()).orElse(Collections.emptyList());
          previousHasFirewall = checkForFirewallMatch(features);
          return previousHasFirewall;
        }
        catch (IOException e) {
          // Wraps the IOException, including rejected credentials, as unchecked.
          throw new RuntimeException(e);
        }
      }
    }
    // Reached when the configuration matches the remembered one or cannot be queried; a missing or
    // disabled capability yields false even if the remembered result is true.
    return clmConfiguration != null && isEnabled() && previousHasFirewall;
  }

  /**
   * Matches the whole word case-insensitively, so "Firewall" matches but "firewall-audit" does
   * not; an empty list gives false.
   */
  private boolean checkForFirewallMatch(List<String> features) {
    return features.stream()
        .map(String::toLowerCase)
        .anyMatch(FEATURES_FIREWALL::equalsIgnoreCase);
  }
}
