/*
 * Works from a bare agent URL, access token and trust store flag instead of a MigrationAssistant.
 * The JSON answer from the agent's status path is bound through its setters to the nested StatusXO
 * bean.
 */
package com.telralix.nexus.migration.client;

import java.net.URI;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import javax.ws.rs.core.UriBuilder;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads the migration agent's status: which server and edition it runs in, whether it is enabled, and the
 * migration protocol it speaks.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class StatusClient
    extends AgentClientSupport
{
  @Inject
  public StatusClient(@Qualifier("migration") final RestClientFactory clientFactory) {
    super(clientFactory);
  }

  public StatusXO get(final URI agentUrl, final String accessToken, final boolean useTrustStore) {
    // UriBuilder appends "status" as a path segment to the agent's URL, so a base path ending in
    // /agent gives /agent/status. A plain class literal is enough here because StatusXO is not
    // generic.
    return getJson(UriBuilder.fromUri(agentUrl).path("status").build(), accessToken, useTrustStore, StatusXO.class);
  }

  /**
   * Fields the agent sends beyond these four are ignored rather than failing the read. When the
   * reply lacks them, enabled stays false and the strings stay null.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class StatusXO
  {
    private String product;

    private String productEdition;

    private String protocol;

    private boolean enabled;

    public String getProduct() {
      return product;
    }

    public void setProduct(final String product) {
      this.product = product;
    }

    public String getProductEdition() {
      return productEdition;
    }

    public void setProductEdition(final String productEdition) {
      this.productEdition = productEdition;
    }

    public String getProtocol() {
      return protocol;
    }

    public void setProtocol(final String protocol) {
      this.protocol = protocol;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(final boolean enabled) {
      this.enabled = enabled;
    }

    @Override
    public String toString() {
      return "StatusXO{product='" + product + "', productEdition='" + productEdition + "', protocol='" + protocol
          + "', enabled=" + enabled + '}';
    }
  }
}
