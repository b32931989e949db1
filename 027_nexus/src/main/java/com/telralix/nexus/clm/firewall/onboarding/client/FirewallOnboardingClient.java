/*
 * Talks to the Firewall server over HTTP for repository onboarding. It reads the server's product
 * properties and version, posts a repository list, deletes one repository by name, and asks for
 * configuration changes since a timestamp. Every URL starts from the connector's server URL with
 * outer slashes stripped, and all but the version lookup put this deployment's id in the path.
 * Each request goes through sendFirewallOnboardingRequest, which builds a fresh HTTP client.
 * Callers of the send methods receive the response and must close it, as the onboarding manager
 * does with try-with-resources.
 */
package com.telralix.nexus.clm.firewall.onboarding.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.repository.ConfigureRepositoriesRequest;
import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This client handles communication with Firewall for product-specific onboarding features, including
 * sending configuration changes, removing repositories, and fetching the Firewall product version
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(
    name = "nexus.firewall.onboarding.enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class FirewallOnboardingClient
{
  /**
   * Type token so Jackson reads the properties body as a generic string-keyed map instead of a
   * bean.
   */
  private static final TypeReference<Map<String, Object>> JSON_RAW_MAP =
      new TypeReference<Map<String, Object>>()
      {
      };

  private static final String REST_PRODUCT_VERSION = "rest/product/version";

  private static final String REST_INTEGRATION_REPOSITORIES = "rest/integration/repositories";

  private static final String PRODUCT_VERSION_PROPERTY_KEY = "version";

  private static final String CONFIGURE_REPOSITORIES = "configureRepositories";

  private static final String GET_CONFIGURED_REPOSITORIES = "getConfiguredRepositories";

  private static final String NEXUS = "Nexus";

  private final ClmConnector clmConnector;

  private final DeploymentAccess deploymentAccess;

  private final ObjectMapper objectMapper;

  private final ApplicationVersion applicationVersion;

  @Autowired
  public FirewallOnboardingClient(
      final ClmConnector clmConnector,
      final DeploymentAccess deploymentAccess,
      final ObjectMapper objectMapper,
      final ApplicationVersion applicationVersion)
  {
    this.clmConnector = Objects.requireNonNull(clmConnector);
    this.deploymentAccess = Objects.requireNonNull(deploymentAccess);
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.applicationVersion = Objects.requireNonNull(applicationVersion);
  }

  /**
   * A missing "version" key or a non-200 reply (empty map) yields an empty Optional, while a body
   * like {"version": "1.167.0"} yields "1.167.0". Non-string values are turned into text with
   * toString, and an IOException from the request reaches the caller.
   */
  public Optional<String> getProductVersion() throws IOException {
    return Optional.of(getProductProperties())
        .map(properties -> properties.get(PRODUCT_VERSION_PROPERTY_KEY))
        .map(Object::toString);
  }

  public Map<String, Object> getProductProperties() throws IOException {
    HttpGet request = buildGetProperties();

    // The response is closed when this block ends, so the body must be read inside it.
    try (CloseableHttpResponse response = sendFirewallOnboardingRequest(request)) {
      // Only status 200 is parsed; any other status falls through to the empty map rather than
      // throwing.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        return objectMapper.readValue(response.getEntity().getContent(), JSON_RAW_MAP);
      }
    }

    return Collections.emptyMap();
  }

  public CloseableHttpResponse sendRepositories(List<RepositoryDTO> repositoryDTOS) throws IOException {
    HttpPost httpPost = buildPostRequestSendRepositories(repositoryDTOS);
    return sendFirewallOnboardingRequest(httpPost);
  }

  public CloseableHttpResponse sendDeletedRepository(String repositoryId) throws IOException {
    HttpDelete httpDelete = buildDeleteRequestSendDeletedRepositories(repositoryId);
    return sendFirewallOnboardingRequest(httpDelete);
  }

  /**
   * With server URL "<server>/" and timestamp 123 this requests
   * <server>/rest/integration/repositories/<deployment
   * id>/getConfiguredRepositories?sinceUtcTimestamp=123. URIBuilder throws URISyntaxException if
   * the combined URL cannot be parsed.
   */
  public CloseableHttpResponse getConfigurationChanges(long timestamp) throws URISyntaxException, IOException {
    String url = String
        .format("%s/%s/%s/%s", getIqServerURL(), REST_INTEGRATION_REPOSITORIES, deploymentAccess.getId(),
            GET_CONFIGURED_REPOSITORIES);
    URI uri = (new URIBuilder(url)).addParameter("sinceUtcTimestamp", String.valueOf(timestamp)).build();
    HttpGet httpGet = new HttpGet(uri);
    return sendFirewallOnboardingRequest(httpGet);
  }

  private HttpGet buildGetProperties() {
    String url = String.format("%s/%s", getIqServerURL(), REST_PRODUCT_VERSION);
    return new HttpGet(url);
  }

  private HttpPost buildPostRequestSendRepositories(List<RepositoryDTO> repositoryDTOS) {
    String url = String.format(
        "%s/%s/%s/%s",
        getIqServerURL(),
        REST_INTEGRATION_REPOSITORIES,
        deploymentAccess.getId(),
        CONFIGURE_REPOSITORIES);
    HttpPost post = new HttpPost(url);
    EntityBuilder builder = EntityBuilder.create();
    // The body names the caller as "Nexus" and carries this application's version alongside the
    // repository list, serialized to JSON by asJson.
    ConfigureRepositoriesRequest dto =
        new ConfigureRepositoriesRequest(NEXUS, applicationVersion.getVersion(), repositoryDTOS);
    builder.setText(asJson(dto));
    builder.setContentType(ContentType.APPLICATION_JSON);
    post.setEntity(builder.build());
    return post;
  }

  /**
   * The repository id becomes the last path segment after the deployment id, for example
   * .../repositories/<deployment id>/maven-central.
   */
  private HttpDelete buildDeleteRequestSendDeletedRepositories(String repositoryId) {
    String url = String.format(
        "%s/%s/%s/%s",
        getIqServerURL(),
        REST_INTEGRATION_REPOSITORIES,
        deploymentAccess.getId(),
        repositoryId
    );
    return new HttpDelete(url);
  }

  /**
   * Serialization failures are rethrown unchecked, so the request builders need not declare
   * JsonProcessingException and it does not reach callers as an IOException.
   */
  private String asJson(Object object) {
    try {
      return objectMapper.writeValueAsString(object);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Stripping "/" from both ends turns "<server>/" into "<server>", so each format string adds
   * exactly one separator before the path.
   */
  private String getIqServerURL() {
    return StringUtils.strip(this.clmConnector.getRestConfiguration().getServerUrl(), "/");
  }

  /**
   * A new client is built from the connector's builder on every call and closed when this method
   * returns; the response is handed back for the caller to close.
   */
  private CloseableHttpResponse sendFirewallOnboardingRequest(HttpUriRequest request) throws IOException {
    try (CloseableHttpClient httpClient = clmConnector.createHttpClientBuilder().build()) {
      return httpClient.execute(request);
    }
  }
}
