package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.rhc.RepoHealthCheckComponentDetails;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactInfo;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.MostPopularVersion;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Service for talking to HDS web app.
 */
public interface HdsService
{
  /**
   * Upload scan file for the given repository.
   */
  HttpResult uploadScan(String repositoryName, File scanFile) throws IOException;

  /**
   * Call for next run delta information
   */
  HttpResult getNextRunDeltas(String repositoryName) throws IOException;

  /**
   * Get the report Zip bundle
   */
  HttpResult getHealthCheckBundle(String repositoryName) throws IOException;

  /**
   * Disable repository health check.
   */
  void disableScan(String repositoryName) throws IOException;

  /**
   * Get Component Details
   */
  HttpResult getComponentDetails(String hash,
                                 ComponentIdentifier componentIdentifier) throws IOException;

  /**
   * Parses the body of a getComponentDetails result. Unlike the list converters, the
   * implementation does not check the status, so call it only after isSuccess().
   */
  RepoHealthCheckComponentDetails convertComponentDetails(HttpResult result) throws IOException;

  /**
   * Get the most popular versions of the given components
   */
  HttpResult getMostPopularVersions(List<ComponentIdentifier> componentIdentifiers) throws IOException;

  /**
   * Returns an empty list for any non-2xx result instead of throwing. Otherwise parses the body.
   */
  List<MostPopularVersion> convertMostPopularVersions(HttpResult result) throws IOException;

  /**
   * Get Component details for a given component identifier
   *
   * @param componentIdentifiers list of component identifiers
   */
  HttpResult getByComponentIdentifiers(List<ComponentIdentifier> componentIdentifiers, boolean allowTransitivePolicyInfo) throws IOException;

  /**
   * Returns an empty list for non-2xx results. Otherwise fills in each entry's age from its create
   * time and a license threat level from its license category.
   */
  List<ArtifactInfo> convertArtifactInfos(HttpResult result) throws IOException;

  /**
   * Resets the HTTP client behind this service.
   */
  void resetHttpClient();

  /**
   * Get the malicious content Risk.
   */
  HttpResult getMaliciousContent() throws IOException;

  /**
   * Extracts {@link Map} of {@link String} and {@link Long} values from the provided {@link HttpResult}
   * body.
   */
  Map<String, Long> convertMaliciousContent(HttpResult result) throws IOException;

  /**
   * Retrieve all enabled registries
   */
  HttpResult getEnabledRegistries() throws IOException;

  /**
   * Extracts {@link Map} of {@link String} and {@link List} of {@link String} values from the provided {@link HttpResult} body
   */
  Map<String, List<String>> convertEnabledRegistries(HttpResult result) throws IOException;
}
