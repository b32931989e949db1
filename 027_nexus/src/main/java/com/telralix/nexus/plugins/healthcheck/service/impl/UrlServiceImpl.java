/*
 * Builds URLs on the configured Insight server by appending a fixed REST path and caller-given
 * segments after whatever path the configured base URL already has, then adding optional query
 * parameters. Every public getter goes through buildInsightUrl. Report and scan URLs also carry a
 * UTC timestamp parameter. Component-identifier URLs add an alerts flag only when the license
 * allows it, and component details embed the identifier as JSON.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import jakarta.inject.Provider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.http.client.utils.URIBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class UrlServiceImpl
  implements UrlService
{
  private final RepositoryHealthCheckConfigurationService config;

  private final Provider<LicenseService> license;

  /**
   * Created here rather than injected, and used only to serialize component identifiers into a
   * query parameter value.
   */
  private final ObjectMapper jsonObjectMapper;

  @Autowired
  public UrlServiceImpl(final RepositoryHealthCheckConfigurationService config, final Provider<LicenseService> license)
  {
    this.jsonObjectMapper = new ObjectMapper();
    this.config = Preconditions.checkNotNull(config);
    this.license = Preconditions.checkNotNull(license);
  }

  @Override
  public String getReportUrl(final String nexusInstanceId, final String repositoryName) {
    return buildInsightUrl(getTimestampMap(), "/rest/rhc/report/", nexusInstanceId, repositoryName);
  }

  @Override
  public String getScanUrl(final String nexusInstanceId, final String repositoryName) {
    return buildInsightUrl(getTimestampMap(), "/rest/rhc/scan/", nexusInstanceId, repositoryName);
  }

  @Override
  public String getMostPopularVersionsUrl(final String nexusInstanceId) {
    return buildInsightUrl(null, "/rest/rhc/extras/components/popularity/", nexusInstanceId);
  }

  @Override
  public String getByComponentIdentifiersUrl(final String nexusInstanceId, boolean alerts) {
    // The license is consulted only when alerts were asked for; without search alert data support
    // the flag drops to false, and the alerts parameter is then left out entirely rather than sent
    // as false.
    if (alerts && !license.get().isSearchAlertDataSupported()) {
      alerts = false;
    }
    return buildInsightUrl(alerts ? Collections.singletonMap("alerts", "true") : null, "/rest/rhc/extras/components/",
        nexusInstanceId);
  }

  @Override
  public String getComponentDetailsUrl(final String nexusInstanceId, final String hash,
                                       final ComponentIdentifier componentIdentifier) throws IOException
  {
    // The JSON text becomes a plain parameter value that URIBuilder encodes when building; a
    // serialization failure surfaces to the caller as IOException.
    final Map<String, String> queryParams = Collections.singletonMap("componentIdentifier",
                                                         jsonObjectMapper.writeValueAsString(componentIdentifier));
    return buildInsightUrl(queryParams, "/rest/rhc/extras/componentDetails/", nexusInstanceId, hash);
  }

  @Override
  public String getMaliciousRiskSummaryUrl() {
    return buildInsightUrl(null, "/rest/component/details/firewall/malicious-risk/summary");
  }

  @Override
  public String getMaliciousContentUrl(final String nexusInstanceId) {
    return buildInsightUrl(null, "/rest/rhc/extras/maliciousContent/", nexusInstanceId);
  }

  @Override
  public String getEnabledRegistriesUrl() {
    return buildInsightUrl(null, "/rest/component/details/firewall/malicious-risk/enabledRegistries");
  }

  /**
   * The path is the configured URL's own path, then '/', the base, then '/' before each segment in
   * order. normalize() resolves any '.' or '..' segments. A configured URL that cannot be parsed
   * becomes an IllegalArgumentException.
   */
  private String buildInsightUrl(final Map<String, String> queryParams, final String base, final String... segments) {
    try {
      final URIBuilder uriBuilder = new URIBuilder(this.config.getInsightUrl());
      // A configured URL with no path gives null here; the empty string keeps the StringBuilder
      // constructor from failing on null.
      String basePath = Optional.ofNullable(uriBuilder.getPath()).orElse("");
      StringBuilder pathBuilder = new StringBuilder(basePath);
      pathBuilder.append('/').append(base);
      // Calls with no segments, such as the malicious risk summary, pass an empty array, so the
      // loop adds nothing.
      if (segments != null) {
        for (final String segment : segments) {
          pathBuilder.append('/').append(segment);
        }
      }
      uriBuilder.setPath(pathBuilder.toString());
      // Only report, scan, component details and alert-enabled component lookups pass parameters;
      // a null map yields no query string.
      if (queryParams != null) {
        for (final Map.Entry<String, String> queryParam : queryParams.entrySet()) {
          uriBuilder.addParameter(queryParam.getKey(), queryParam.getValue());
        }
      }
      return uriBuilder.build().normalize().toString();
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private Map<String, String> getTimestampMap() {
    // A new formatter on each call keeps this singleton free of shared SimpleDateFormat state,
    // which is not thread-safe. The date and time are joined by an underscore.
    SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss");
    // UTC makes the value independent of the server's default time zone.
    timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    String timestamp = timestampFormatter.format(new Date());
    return Collections.singletonMap("timestamp", timestamp);
  }
}
