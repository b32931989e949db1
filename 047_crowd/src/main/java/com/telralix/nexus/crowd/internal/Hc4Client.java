/*
 * Hands out one shared HttpClient for Crowd and rebuilds it only when the application name,
 * password or timeout given to get differ from those it was last built with, or after a
 * configuration change event has cleared it. Both get and the event handler synchronize on this
 * instance, so a rebuild and a reset never interleave. For example, two calls of get("app", "pw",
 * 30) return the same client, while a later get("app", "pw", 60) builds and caches a new one.
 */
package com.telralix.nexus.crowd.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;

import org.apache.http.client.HttpClient;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpClientPlan;
import org.sonatype.nexus.httpclient.PreemptiveAuthHttpRequestInterceptor;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfigurationChangedEvent;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Crowd {@link HttpClient} manager.
 */
@Component
@ConditionalOnEdition(pro = true)
@Scope("singleton")
public class Hc4Client
    extends ComponentSupport
    implements EventAware
{
  private final HttpClientManager httpClientManager;

  private final SecretsService secretsService;

  private volatile HttpClient httpClient;

  /**
   * Together with applicationPassword and httpTimeout, this is the key the cached client was built
   * for; it is compared with Objects.equals, so null matches null.
   */
  private String applicationName;

  private String applicationPassword;

  private Integer httpTimeout;

  @Autowired
  public Hc4Client(final HttpClientManager httpClientManager, final SecretsService secretsService) {
    this.httpClientManager = Preconditions.checkNotNull(httpClientManager);
    this.secretsService = Preconditions.checkNotNull(secretsService);
  }

  public synchronized HttpClient get(
      final String applicationName, final String applicationPassword, final Integer httpTimeout)
  {
    if (httpClient == null || !Objects.equals(applicationName, this.applicationName)
        || !Objects.equals(applicationPassword, this.applicationPassword)
        || !Objects.equals(httpTimeout, this.httpTimeout))
    {
      HttpClientConfiguration configuration = httpClientManager.newConfiguration();

      UsernameAuthenticationConfiguration auth = new UsernameAuthenticationConfiguration();
      auth.setUsername(applicationName);

      // The password must not be null, since toCharArray is called on it; it goes through the
      // secrets service with the current user id before being set on the authentication.
      auth.setPassword(secretsService.encryptMaven("authentication-config", applicationPassword.toCharArray(),
          UserIdHelper.get()));
      configuration.setAuthentication(auth);

      // A null timeout sets no connection settings, so those from newConfiguration stay in place;
      // otherwise the value is read as seconds, so 30 gives a 30 second timeout.
      if (httpTimeout != null) {
        ConnectionConfiguration connection = new ConnectionConfiguration();
        connection.setTimeout(Time.seconds(httpTimeout));
        configuration.setConnection(connection);
      }

      httpClient = httpClientManager.create(new ConfigurationCustomizer(configuration)
      {
        @Override
        public void customize(final HttpClientPlan plan) {
          // The configuration is applied first, then the preemptive authentication interceptor is
          // put ahead of the client's other request interceptors.
          super.customize(plan);
          plan.getClient().addInterceptorFirst(new PreemptiveAuthHttpRequestInterceptor());
        }
      });

      // The key is stored only after create returns, so if creation throws, the next get still
      // sees a mismatch and tries again.
      this.applicationName = applicationName;
      this.applicationPassword = applicationPassword;
      this.httpTimeout = httpTimeout;

      log.debug("Created a new HTTP-client for Crowd; application-name: {}", applicationName);
    }
    return httpClient;
  }

  @Subscribe
  public synchronized void on(final HttpClientConfigurationChangedEvent event) {
    // cause fresh HttpClient to be (lazily) created
    httpClient = null;
  }
}
