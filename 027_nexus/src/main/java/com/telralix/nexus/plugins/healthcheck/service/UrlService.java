package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.io.IOException;

/**
 * Builds the URLs used to talk to Nexus IQ
 *
 */
public interface UrlService
{
  /**
   * Returns the report Url for fetching the HDS health check bundle
   *
   * @param deploymentId    deployment id
   * @param repositoryId    Nexus repository name
   */
  String getReportUrl(final String deploymentId, final String repositoryId);

  /**
   * Returns the scan Url for this Nexus instance and {@code repositoryId}.
   *
   * @param deploymentId    deployment id
   * @param repositoryId    Nexus repository name
   */
  String getScanUrl(final String deploymentId, final String repositoryId);

  /**
   * Returns insight url to get most popular component versions in use
   *
   * @param deploymentId deployment id
   */
  String getMostPopularVersionsUrl(String deploymentId);

  /**
   * Return insight url for retrieving Component violations
   *
   * @param deploymentId deployment id
   */
  String getByComponentIdentifiersUrl(String deploymentId, boolean transitive);

  /**
   * returns url to retrieve Component details
   */
  String getComponentDetailsUrl(String deploymentId, String hash,
                                ComponentIdentifier componentIdentifier) throws IOException;

  /**
   * Retrieve ML Risk summary url
   */
  String getMaliciousRiskSummaryUrl();

  /**
   * Retrieve ML Malicious Content url
   */
  String getMaliciousContentUrl(String deploymentId);

  /**
   * Retrieve All Enabled Registries url
   */
  String getEnabledRegistriesUrl();
}
