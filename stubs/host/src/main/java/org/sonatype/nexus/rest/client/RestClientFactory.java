/*
 * Stand-in for the host's REST client factory: JAX-RS clients (RESTEasy) and proxies of JAX-RS annotated
 * interfaces, trusting this server's trust store when the configuration says so.
 */
package org.sonatype.nexus.rest.client;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.Client;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.sonatype.nexus.ssl.TrustStore;

import static com.google.common.base.Preconditions.checkNotNull;

public class RestClientFactory
{
  private final TrustStore trustStore;

  public RestClientFactory(final TrustStore trustStore) {
    this.trustStore = checkNotNull(trustStore);
  }

  public Client create(final RestClientConfiguration configuration) {
    ResteasyClientBuilder builder = (ResteasyClientBuilder) ResteasyClientBuilder.newBuilder();
    builder.register(ResteasyJackson2Provider.class);
    if (configuration.getUseTrustStore()) {
      builder.sslContext(trustStoreContext());
    }
    return builder.build();
  }

  public <T> T proxy(final Class<T> type, final Client client, final URI baseUri) {
    return ((ResteasyWebTarget) client.target(baseUri)).proxy(type);
  }

  private SSLContext trustStoreContext() {
    try {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null, null);
      int i = 0;
      for (Certificate certificate : trustStore.getTrustedCertificates()) {
        keyStore.setCertificateEntry("trusted-" + i++, certificate);
      }
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(keyStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, factory.getTrustManagers(), null);
      return context;
    }
    catch (Exception e) {
      throw new IllegalStateException("Trust store unusable", e);
    }
  }
}
