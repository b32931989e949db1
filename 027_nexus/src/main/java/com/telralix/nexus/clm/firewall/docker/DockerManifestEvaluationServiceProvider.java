/*
 * Picks the DockerManifestEvaluationService that callers use. The API-based service is chosen when
 * its flag is on and the IQ server reports version 1.197 or later; otherwise the IQ CLI service is
 * used. The version is checked against the server on each getService call. A failure to reach the
 * server propagates as UncheckedIOException instead of falling back.
 */
package com.telralix.nexus.clm.firewall.docker;

import com.telralix.insight.brain.client.UnsupportedServerVersionException;
import com.telralix.nexus.clm.internal.RestClientProvider;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Provider for DockerManifestEvaluationService implementations.
 */
@Service
@Singleton
public class DockerManifestEvaluationServiceProvider
{
  private static final Logger log = LoggerFactory.getLogger(DockerManifestEvaluationServiceProvider.class);

  /**
   * The minimum server version handed to validateServerVersion.
   */
  static final String IQ_VERSION_CONTAINER_IMAGE_EVAL_API_SUPPORTED = "1.197";

  private final DockerManifestEvaluationServiceIqCli iqCliService;

  private final DockerManifestEvaluationServiceApi apiService;

  private final RestClientProvider restClientProvider;

  /**
   * Comes from nexus.container.images.eval.api.enabled, default true. When false, getService
   * returns the CLI service without contacting the server.
   */
  private final boolean containerImageEvaluationApiEnabled;

  @Autowired
  public DockerManifestEvaluationServiceProvider(
      final DockerManifestEvaluationServiceIqCli iqCliService,
      final DockerManifestEvaluationServiceApi apiService,
      final RestClientProvider restClientProvider,
      @Value("${nexus.container.images.eval.api.enabled:true}") boolean containerImageEvaluationApiEnabled)
  {
    this.iqCliService = iqCliService;
    this.apiService = apiService;
    this.restClientProvider = restClientProvider;
    this.containerImageEvaluationApiEnabled = containerImageEvaluationApiEnabled;
  }

  public DockerManifestEvaluationService getService() {
    if (!containerImageEvaluationApiEnabled) {
      return iqCliService;
    }

    if (isIqServerVersionAtLeast(IQ_VERSION_CONTAINER_IMAGE_EVAL_API_SUPPORTED)) {
      return apiService;
    }

    // A server older than the minimum is not an error; a warning is logged and the CLI service is
    // returned.
    log.warn(
        "Container image evaluation API enabled but IQ Server version is below {}. Using fallback approach.",
        IQ_VERSION_CONTAINER_IMAGE_EVAL_API_SUPPORTED);
    return iqCliService;
  }

  private boolean isIqServerVersionAtLeast(String version) {
    try {
      // The outcome is signalled by exceptions: returning normally means the server meets the
      // minimum version.
      restClientProvider.getBaseClient().validateServerVersion(version);
      return true;
    }
    catch (UnsupportedServerVersionException ex) {
      // Only a version that is too old maps to false.
      return false;
    }
    catch (IOException ex) {
      // An I/O error is rethrown unchecked rather than treated as an old server, so getService
      // fails instead of choosing a service.
      log.error("Unable to determine IQ Server version: {}", ex.getMessage(), ex);
      throw new UncheckedIOException(ex);
    }
  }
}
