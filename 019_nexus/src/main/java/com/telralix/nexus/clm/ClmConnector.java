/*
 * Looks up the CLM capability in the capability registry (the first one if several match) to read,
 * report on or save its configuration, and turns that configuration into a REST client
 * configuration for the IQ Server. getRestConfiguration checks that a configuration exists,
 * decrypts the password for USER authentication, and hands the URL, timeout and credentials to
 * getHttpClientProvider. The provider builds a new HTTP client builder on each call. It starts
 * from Nexus' global remote storage settings with an overridden connection timeout, and adds a
 * request interceptor that tags each request with the CLM trust store key. It also adds optional
 * username/password credentials scoped to the server host. findApplicationId reads an application
 * id from a staging profile's properties.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.clm.internal.capability.ClmCapability;
import com.telralix.nexus.clm.internal.capability.ClmCapabilityDescriptor;
import com.telralix.nexus.clm.model.ClmTrustStoreKey;
import com.telralix.nexus.ssl.model.TrustStoreKey;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CProperty;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.configuration.PasswordHelper;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.proxy.repository.DefaultRemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.storage.remote.DefaultRemoteStorageContext;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.plexus.components.cipher.PlexusCipherException;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * CLM connector.
 */
@Named
@Singleton
public class ClmConnector
    extends ComponentSupport
{

  private final CapabilityRegistry capabilityRegistry;

  private final Hc4Provider hc4Provider;

  private final ApplicationConfiguration applicationConfiguration;

  private final PasswordHelper passwordHelper;

  @Inject
  public ClmConnector(final CapabilityRegistry capabilityRegistry,
                      final Hc4Provider hc4Provider,
                      final ApplicationConfiguration applicationConfiguration,
                      final PasswordHelper passwordHelper)
  {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    this.hc4Provider = Preconditions.checkNotNull(hc4Provider);
    this.applicationConfiguration = Preconditions.checkNotNull(applicationConfiguration);
    this.passwordHelper = passwordHelper;
  }

  /**
   * Queries the registry by the CLM capability type and returns the first match's configuration,
   * or null when none exists.
   */
  @Nullable
  public ClmConfiguration getConfiguration() {
    Collection<? extends CapabilityReference> refs = this.capabilityRegistry.get(
        CapabilityReferenceFilterBuilder.capabilities().withType(ClmCapabilityDescriptor.TYPE));

    if (refs.size() > 0) {
      return refs.iterator().next().capabilityAs(ClmCapability.class).getConfig();
    }

    return null;
  }

  public boolean isConfigured() {
    return getConfiguration() != null;
  }

  /**
   * Uses the first matching capability's context isActive state rather than its enabled flag, and
   * returns false when no capability exists.
   */
  public boolean isEnabled() {
    Collection<? extends CapabilityReference> refs = this.capabilityRegistry.get(
        CapabilityReferenceFilterBuilder.capabilities().withType(ClmCapabilityDescriptor.TYPE));

    if (refs.size() > 0) {
      return refs.iterator().next().context().isActive();
    }

    return false;
  }

  /**
   * Replaces the configuration of the first existing CLM capability, keeping its id, enabled flag
   * and notes. Otherwise it creates a new enabled capability without notes. The registry may
   * reject the map with InvalidConfigurationException.
   */
  public ClmConnector setConfiguration(final ClmConfiguration configuration)
      throws InvalidConfigurationException, IOException
  {
    Collection<? extends CapabilityReference> refs = this.capabilityRegistry.get(
        CapabilityReferenceFilterBuilder.capabilities().withType(ClmCapabilityDescriptor.TYPE));

    if (refs.size() > 0) {
      CapabilityReference reference = refs.iterator().next();
      this.capabilityRegistry.update(reference.context().id(), reference.context().isEnabled(),
          reference.context().notes(), configuration.asMap());
    }
    else {
      this.capabilityRegistry.add(ClmCapabilityDescriptor.TYPE, true, null, configuration.asMap());
    }

    return this;
  }

  /**
   * Fails with IllegalStateException when no capability exists. PKI passes no username or
   * password, while USER decrypts the stored password first, and a decryption failure is logged
   * and raised as an HTTP 500 WebApplicationException.
   */
  public RestClientConfiguration getRestConfiguration() {
    ClmConfiguration config = getConfiguration();
    Preconditions.checkState(config != null, "IQ Server has not been configured");

    if (config.getAuthenticationType() == ClmAuthenticationType.PKI) {
      return getRestConfiguration(config.getUrl().toExternalForm(), config.getTimeout());
    }
    else {
      try {
        return getRestConfiguration(config.getUrl().toExternalForm(), config.getTimeout(), config.getUsername(),
            passwordHelper.decrypt(config.getPassword()));
      }
      catch (PlexusCipherException e) {
        log.error("Failed to decrypt IQ Server password.", e);
        throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
      }
    }
  }

  /**
   * Variant with no credentials, as used for PKI authentication.
   */
  public RestClientConfiguration getRestConfiguration(final String url, final Integer timeout) {
    return getRestConfiguration(url, timeout, null, null);
  }

  /**
   * The client provider captures the arguments; nothing connects until the REST client asks the
   * provider for an HTTP client.
   */
  public RestClientConfiguration getRestConfiguration(final String url, final Integer timeout,
                                                      final String username, final String password)
  {
    RestClientConfiguration result = new RestClientConfiguration();
    result.setServerUrl(url);
    result.setHttpClientProvider(getHttpClientProvider(url, timeout, username, password));
    return result;
  }

  /**
   * Package-private; each createHttpClient call builds a newly configured builder from the
   * captured url, timeout and credentials.
   */
  RestClientConfiguration.HttpClientProvider getHttpClientProvider(final String url,
                                                                   final Integer timeout,
                                                                   final String username,
                                                                   final String password)
  {
    return new RestClientConfiguration.HttpClientProvider() {
      @Override
      public HttpClientBuilder createHttpClient(final RestClientConfiguration restClientConfiguration) {

        Integer connectionTimeout = timeout;
        // Null or negative timeouts get the default, while zero passes through unchanged.
        if (connectionTimeout == null || connectionTimeout < 0) {
          connectionTimeout = 900; // default to 15 minutes
        }

        // The timeout is held in seconds but the remote storage context takes milliseconds, so the
        // default 900 becomes 900000.
        Hc4Provider.Builder builder = hc4Provider.prepareHttpClient(createRemoteStorageContext(connectionTimeout * 1000));
        // Registered first among the request interceptors, it puts the CLM trust store key into
        // every request's context under TrustStoreKey.HTTP_CTX_KEY.
        builder.getHttpClientBuilder().addInterceptorFirst(new HttpRequestInterceptor()
        {
          @Override
          public void process(final HttpRequest httpRequest, final HttpContext httpContext)
              throws HttpException, IOException
          {
            httpContext.setAttribute(TrustStoreKey.HTTP_CTX_KEY, ClmTrustStoreKey.clmTrustStoreKey());
          }
        });

        // URI.create throws IllegalArgumentException if the url is not valid URI syntax.
        URI uri = URI.create(url);

        // Credentials are set if either part is present and are scoped to the url's scheme, host
        // and port. When the url has no explicit port, getPort returns -1, which AuthScope treats
        // as any port.
        if (username != null || password != null) {
          builder.setCredentials(new AuthScope(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme())),
              new UsernamePasswordCredentials(username, password));
        }

        // use the browser compatibility cookie spec
        builder.getRequestConfigBuilder().setCookieSpec("compatibility");

        // let JVM system properties apply to the client
        builder.getHttpClientBuilder().useSystemProperties();

        // The built client is not kept; callers get the underlying HttpClientBuilder after build()
        // has run and create their own client from it.
        builder.build();

        return builder.getHttpClientBuilder();
      }
    };
  }

  /**
   * Returns the value of the first property named exactly CLMApplicationID, matched
   * case-sensitively, or null when the profile has none.
   */
  public String findApplicationId(final CProfile profileModel) {
    String appId = null;
    for (CProperty prop : profileModel.getProperties()) {
      if ("CLMApplicationID".equals(prop.getName())) {
        appId = prop.getValue();
        break;
      }
    }
    return appId;
  }

  /**
   * Layers a new context over the global one, with fresh connection settings whose timeout is in
   * milliseconds.
   */
  private RemoteStorageContext createRemoteStorageContext(final Integer connectionTimeout) {
    final RemoteStorageContext globalRemoteStorageContext = applicationConfiguration.getGlobalRemoteStorageContext();
    final DefaultRemoteStorageContext context = new DefaultRemoteStorageContext(globalRemoteStorageContext);
    final DefaultRemoteConnectionSettings cs = new DefaultRemoteConnectionSettings();
    final RemoteConnectionSettings gcs = globalRemoteStorageContext.getRemoteConnectionSettings();

    cs.setConnectionTimeout(connectionTimeout);

    // Only the query string, retry count and user-agent string are copied from the global
    // settings; without global settings, the timeout is the only value set explicitly.
    if (gcs != null) {
      cs.setQueryString(gcs.getQueryString());
      cs.setRetrievalRetryCount(gcs.getRetrievalRetryCount());
      cs.setUserAgentCustomizationString(gcs.getUserAgentCustomizationString());
    }

    context.setRemoteConnectionSettings(cs);

    return context;
  }

}
