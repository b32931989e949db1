/*
 * Reports where the server is deployed: the cloud provider, Kubernetes and OpenShift markers, and
 * the installer type. Environment variables and system properties are snapshot once in the
 * constructor. The AWS, Kubernetes, OpenShift and installer gauges read only those snapshots. The
 * Azure and GCP gauges delegate to services that probe metadata endpoints over HTTP. Every gauge
 * is cached for six hours, so each value, including a network probe, is recomputed at most once
 * per period. Tests swap the snapshots through the package-private setters.
 */
package com.telralix.analytics.internal.system;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Lazy
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class DeploymentAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{
  private static final String KUBERNETES_INDICATOR = "KUBERNETES_SERVICE_HOST";

  private static final String OPEN_SHIFT_INDICATOR = "IS_OPEN_SHIFT_DEPLOYMENT";

  public static final String NEXUS_INSTALLER_TYPE = "nexus.installer.type";

  /**
   * A snapshot taken at construction; it is non-final so tests can replace it.
   */
  private Map<String, String> environmentVariables;

  private Map<String, String> systemProperties;

  private final AzureEnvironmentService azureEnvironmentService;

  private final GCPEnvironmentService gcpEnvironmentService;

  @Autowired
  public DeploymentAnalytics(
      final AzureEnvironmentService azureEnvironmentService,
      final GCPEnvironmentService gcpEnvironmentService
  ) {
    this.azureEnvironmentService = checkNotNull(azureEnvironmentService);
    this.gcpEnvironmentService = checkNotNull(gcpEnvironmentService);

    environmentVariables = System.getenv();
    // Copied into a String-to-String map so it can be scanned like the environment map. Properties
    // set after construction are not seen.
    systemProperties = System.getProperties().entrySet().stream()
        .collect(Collectors.toMap(
            entry -> entry.getKey().toString(),
            entry -> entry.getValue().toString()
        ));
  }

  @CachedGauge(name = "nexus.analytics.aws_environment", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public boolean getAwsEnvironment() {
    // True if any key or value in either map contains "aws", "amzn" or "amazon" in any letter
    // case. For example, an environment variable named AWS_REGION matches through its lowercased
    // key "aws_region". The property scan runs only when no environment entry matches.
    if (environmentVariables.entrySet().stream().anyMatch(entryMatcher(this::containsAwsIndicator)) || systemProperties
        .entrySet().stream().anyMatch(entryMatcher(this::containsAwsIndicator))) {
      return true;
    }
    return false;
  }

  @CachedGauge(name = "nexus.analytics.azure_environment", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public boolean getAzureEnvironment() {
    return azureEnvironmentService.isAzureVM();
  }

  @CachedGauge(name = "nexus.analytics.gcp_environment", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public boolean getGCPEnvironment() {
    return gcpEnvironmentService.isGCPVM();
  }

  @CachedGauge(name = "nexus.analytics.kubernetes_deployment", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public boolean isKubernetesDeployment() {
    // Only the presence of the variable counts; its value, even an empty one, is ignored.
    return environmentVariables.containsKey(KUBERNETES_INDICATOR);
  }

  @CachedGauge(name = "nexus.analytics.openshift_deployment", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public boolean isOpenShiftDeployment() {
    return environmentVariables.containsKey(OPEN_SHIFT_INDICATOR);
  }

  @CachedGauge(name = "nexus.analytics.installer_type", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public String getInstallerType() {
    // Null when the property was not set at startup.
    return systemProperties.get(NEXUS_INSTALLER_TYPE);
  }

  // Set the system properties for testing
  @VisibleForTesting
  void setSystemProperties(final Map<String, String> systemProperties) {
    this.systemProperties = systemProperties;
  }

  // Set the environment variables for testing
  @VisibleForTesting
  void setEnvironmentVariables(final Map<String, String> environmentVariables) {
    this.environmentVariables = environmentVariables;
  }

  /**
   * Wraps a string test so that an entry matches when either its key or its value passes. The key
   * is logged for the entry that matched, and anyMatch stops scanning there.
   */
  private Predicate<Map.Entry<String, String>> entryMatcher(Predicate<String> predicate) {
    return entry -> {
      if (predicate.test(entry.getKey()) || predicate.test(entry.getValue())) {
        log.debug("AWS Indicator identified {}", entry.getKey());
        return true;
      }
      return false;
    };
  }

  private boolean containsAwsIndicator(String possibleIndicator) {
    // Lowercasing makes "AWS", "Aws" and "aws" match alike. The search is by substring, so the
    // letters may appear anywhere in the string.
    String entryValue = possibleIndicator.toLowerCase();
    if (entryValue.contains("aws") || entryValue.contains("amzn") || entryValue.contains("amazon")) {
      return true;
    }
    return false;
  }
}
