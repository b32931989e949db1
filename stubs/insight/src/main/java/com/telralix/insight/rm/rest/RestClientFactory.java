// Stand-in for the policy server's REST client factory: clients that send JSON over the HTTP client the
// configuration makes; an error status is an HttpException.
package com.telralix.insight.rm.rest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.clm.dto.model.component.FirewallIgnorePatterns;
import com.telralix.clm.dto.model.component.ProprietaryComponentNames;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.component.UnquarantinedComponentList;
import com.telralix.clm.dto.model.policy.PolicyEvaluationStatus;
import com.telralix.clm.dto.model.policy.PolicyEvaluationSummary;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.clm.dto.model.repository.QuarantinedComponentReport;
import com.telralix.clm.dto.model.repository.container.image.FirewallContainerImageEvaluationWithPollingResponse;
import com.telralix.clm.dto.model.repository.migration.RepositoryMigrationState;
import com.telralix.insight.brain.client.UnsupportedServerVersionException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class RestClientFactory
{
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public RestClient.Base forConfiguration(final RestClientConfiguration configuration) {
    return new BaseClient(new Http(configuration));
  }

  private static String encode(final String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static class Http
  {
    private final RestClientConfiguration configuration;

    Http(final RestClientConfiguration configuration) {
      this.configuration = configuration;
    }

    String url(final String path) {
      return configuration.getServerUrl().replaceAll("/+$", "") + path;
    }

    /**
     * The body of the answer (null when empty).
     */
    String send(final HttpRequestBase request, final Object body) throws IOException {
      if (body != null) {
        String json = body instanceof String text ? text : MAPPER.writeValueAsString(body);
        ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
      }
      request.setHeader("Accept", "application/json");
      try (CloseableHttpClient client = configuration.getHttpClientProvider().createHttpClient(configuration).build();
           CloseableHttpResponse response = client.execute(request)) {
        int status = response.getStatusLine().getStatusCode();
        String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
        if (status >= 400) {
          throw new HttpException(status, "Server answered " + status + " to " + request.getMethod() + " "
              + request.getURI() + (text == null || text.isBlank() ? "" : ": " + text));
        }
        return text == null || text.isBlank() ? null : text;
      }
    }

    <T> T get(final String path, final Class<T> type) throws IOException {
      return read(send(new HttpGet(url(path)), null), type);
    }

    <T> T post(final String path, final Object body, final Class<T> type) throws IOException {
      return read(send(new HttpPost(url(path)), body), type);
    }

    void put(final String path) throws IOException {
      send(new HttpPut(url(path)), null);
    }

    void delete(final String path) throws IOException {
      send(new HttpDelete(url(path)), null);
    }

    private static <T> T read(final String text, final Class<T> type) throws IOException {
      return text == null || type == Void.class ? null : MAPPER.readValue(text, type);
    }
  }

  private static class BaseClient
      implements RestClient.Base
  {
    private final Http http;

    BaseClient(final Http http) {
      this.http = http;
    }

    @Override
    public void validateConfiguration() throws IOException {
      http.get("/rest/product/version", Map.class);
    }

    @Override
    public void validateServerVersion(final String minimumVersion) throws IOException {
      Map<?, ?> properties = http.get("/rest/product/version", Map.class);
      String version = properties == null ? null : String.valueOf(properties.get("version"));
      if (version == null || compare(version, minimumVersion) < 0) {
        throw new UnsupportedServerVersionException(
            "Server version " + version + " is below the required " + minimumVersion);
      }
    }

    private static int compare(final String version, final String other) {
      String[] a = version.split("[.-]");
      String[] b = other.split("[.-]");
      for (int i = 0; i < Math.max(a.length, b.length); i++) {
        int x = i < a.length ? number(a[i]) : 0;
        int y = i < b.length ? number(b[i]) : 0;
        if (x != y) {
          return Integer.compare(x, y);
        }
      }
      return 0;
    }

    private static int number(final String part) {
      String digits = part.replaceAll("\\D.*", "");
      return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public FirewallIgnorePatterns getFirewallIgnorePatterns() throws IOException {
      try {
        return http.get("/rest/firewall/ignorePatterns", FirewallIgnorePatterns.class);
      }
      catch (HttpException e) {
        if (e.getStatus() == HttpStatus.SC_NOT_FOUND) {
          throw new UnsupportedOperationException(e.getMessage());
        }
        throw e;
      }
    }

    @Override
    public ApplicationSummaryList verifyFirewallConnection() throws IOException {
      return http.get("/api/v2/applications/firewallConnection", ApplicationSummaryList.class);
    }

    @Override
    public ApplicationSummaryList getApplicationsForApplicationEvaluation() throws IOException {
      ApplicationSummaryList list = http.get("/api/v2/applications", ApplicationSummaryList.class);
      return list == null ? new ApplicationSummaryList() : list;
    }

    @Override
    public RestClient.Repository forRepository(
        final String instanceId,
        final String repositoryName,
        final RepositoryManagerType type)
    {
      return new RepositoryClient(http, "/rest/repositories/" + type.name().toLowerCase() + "/" + encode(instanceId)
          + "/" + encode(repositoryName));
    }

    @Override
    public RestClient.FirewallMigration forFirewallMigration() {
      return new MigrationClient(http);
    }
  }

  private static class RepositoryClient
      implements RestClient.Repository
  {
    private final Http http;

    private final String prefix;

    RepositoryClient(final Http http, final String prefix) {
      this.http = http;
      this.prefix = prefix;
    }

    @Override
    public void setEnabled(final boolean enabled) throws IOException {
      http.put(prefix + "/enabled/" + enabled);
    }

    @Override
    public void setQuarantine(final boolean enabled) throws IOException {
      http.put(prefix + "/quarantine/" + enabled);
    }

    @Override
    public void evaluateComponents(final RepositoryComponentEvaluationDataRequestList components) throws IOException {
      http.post(prefix + "/components/audit", components, Void.class);
    }

    @Override
    public RepositoryComponentEvaluationDataList evaluateComponentWithQuarantine(
        final RepositoryComponentEvaluationDataRequestList components) throws IOException
    {
      return http.post(prefix + "/components/quarantine", components, RepositoryComponentEvaluationDataList.class);
    }

    @Override
    public RepositoryComponentEvaluationDataList evaluateComponentMetadata(
        final RepositoryComponentEvaluationDataRequestList components) throws IOException
    {
      return http.post(prefix + "/components/metadata", components, RepositoryComponentEvaluationDataList.class);
    }

    @Override
    public RepositoryPolicyEvaluationSummary getPolicyEvaluationSummary() throws IOException {
      return http.get(prefix + "/summary", RepositoryPolicyEvaluationSummary.class);
    }

    @Override
    public QuarantinedComponentReport getQuarantinedComponentReport(final String pathname) throws IOException {
      return http.get(prefix + "/components/report?pathname=" + encode(pathname), QuarantinedComponentReport.class);
    }

    @Override
    public UnquarantinedComponentList getUnquarantinedComponents(final long sinceTimestamp) throws IOException {
      UnquarantinedComponentList list =
          http.get(prefix + "/components/unquarantined?since=" + sinceTimestamp, UnquarantinedComponentList.class);
      return list == null ? new UnquarantinedComponentList() : list;
    }

    @Override
    public void removeComponent(final String pathname) throws IOException {
      http.delete(prefix + "/components?pathname=" + encode(pathname));
    }

    @Override
    public void addProprietaryComponentNames(final ProprietaryComponentNames names) throws IOException {
      http.post(prefix + "/proprietary", names, Void.class);
    }

    @Override
    public boolean isContainerImageQuarantined(final String containerImagePublicId) throws IOException {
      Map<?, ?> answer = http.get(prefix + "/containerImages/" + encode(containerImagePublicId), Map.class);
      return answer != null && Boolean.TRUE.equals(answer.get("quarantined"));
    }

    /**
     * Sends the image's bill of materials and polls its evaluation until it is no longer pending.
     */
    @Override
    public FirewallContainerImageEvaluationWithPollingResponse evaluateContainerImageWithPolling(final String bomJson)
        throws IOException
    {
      FirewallContainerImageEvaluationWithPollingResponse response = http.post(prefix + "/containerImages", bomJson,
          FirewallContainerImageEvaluationWithPollingResponse.class);
      while (response != null && response.getPollingResult() != null
          && response.getPollingResult().getStatus() == PolicyEvaluationStatus.PENDING) {
        try {
          Thread.sleep(500);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException(e);
        }
        response = http.get(prefix + "/containerImages/evaluations/"
                + encode(response.getPollingResult().getScanReceipt().getScanId()),
            FirewallContainerImageEvaluationWithPollingResponse.class);
      }
      return response;
    }

    @Override
    public PolicyEvaluationSummary getContainerImageReportUrl(final String containerImageId) throws IOException {
      return http.get(prefix + "/containerImages/" + encode(containerImageId) + "/report",
          PolicyEvaluationSummary.class);
    }
  }

  private static class MigrationClient
      implements RestClient.FirewallMigration
  {
    private final Http http;

    MigrationClient(final Http http) {
      this.http = http;
    }

    @Override
    public void migrateRepositoryHistory(
        final String sourceManagerId,
        final String sourceRepositoryId,
        final String instanceId,
        final String repositoryName) throws IOException
    {
      http.post("/rest/firewall/migration/" + encode(instanceId) + "/" + encode(repositoryName),
          Map.of("sourceManagerId", sourceManagerId, "sourceRepositoryId", sourceRepositoryId), Void.class);
    }

    @Override
    public RepositoryMigrationState getRepositoryMigrationState(final String instanceId, final String repositoryName)
        throws IOException
    {
      return http.get("/rest/firewall/migration/" + encode(instanceId) + "/" + encode(repositoryName),
          RepositoryMigrationState.class);
    }
  }
}
