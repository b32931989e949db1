/*
 * Publishes basic facts about the running instance as named metrics gauges: edition, version,
 * trial status, node and deployment ids, clustering, the zero downtime flag, Java version and JVM
 * uptime. The metrics annotations read each getter by its gauge name. All but uptime are cached
 * gauges, so their values are recomputed only after six hours. Uptime is read fresh on every
 * access.
 */
package com.telralix.analytics.internal.system;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.LicenseManager;

import java.lang.management.ManagementFactory;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.common.node.NodeAccess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.HOURS;

/**
 * Created lazily as one shared bean, and registered only for the cloud, community and pro editions
 * named in the conditional annotation.
 */
@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SystemAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{
  private final ApplicationVersion applicationVersion;

  private final NodeAccess nodeAccess;

  private final DeploymentAccess deploymentAccess;

  private final LicenseManager licenseManager;

  /**
   * Read once at construction from nexus.zero.downtime.enabled, defaulting to false when the
   * property is unset, so later changes to the property are not seen by this bean.
   */
  private final boolean zduEnabled;

  @Autowired
  public SystemAnalytics(
      final ApplicationVersion applicationVersion,
      final NodeAccess nodeAccess,
      final DeploymentAccess deploymentAccess,
      final LicenseManager licenseManager,
      @Value("${nexus.zero.downtime.enabled:false}") final boolean zduEnabled)
  {
    // A null collaborator fails here at construction, rather than later when some gauge is first
    // read.
    this.applicationVersion = checkNotNull(applicationVersion);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.deploymentAccess = checkNotNull(deploymentAccess);
    this.licenseManager = checkNotNull(licenseManager);
    this.zduEnabled = zduEnabled;
  }

  @CachedGauge(name = "nexus.analytics.edition", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public String getEdition() {
    return applicationVersion.getEdition();
  }

  @CachedGauge(name = "nexus.analytics.is_trial", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public boolean isTrial() {
    // Any exception while fetching license details makes the gauge report false instead of failing
    // the metric read; the cause is logged only at debug level.
    try {
      return licenseManager.getLicenseDetails().isEvaluation();
    }
    catch (Exception ex) {
      log.debug("Exception while getting license details for trial, assuming false", ex);
      return false;
    }
  }

  @CachedGauge(name = "nexus.analytics.version", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public String getVersion() {
    return applicationVersion.getVersion();
  }

  @CachedGauge(name = "nexus.analytics.nodeId", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public String getNodeId() {
    return nodeAccess.getId();
  }

  @CachedGauge(name = "nexus.analytics.deploymentId", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public String getDeploymentId() {
    return deploymentAccess.getId();
  }

  /**
   * A plain gauge, not cached: each read asks the runtime bean for the milliseconds since the JVM
   * started, so the value grows between reads.
   */
  @Gauge(name = "nexus.analytics.uptime_ms", absolute = true)
  public Long uptime() {
    return ManagementFactory.getRuntimeMXBean().getUptime();
  }

  @CachedGauge(name = "nexus.analytics.is_clustered", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public boolean clustered() {
    return nodeAccess.isClustered();
  }

  /**
   * Returns the flag captured at construction, so the value stays constant for the life of the
   * bean.
   */
  @CachedGauge(name = "nexus.analytics.is_zero_downtime_upgrade", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public boolean isZeroDowntime() {
    return zduEnabled;
  }

  /**
   * Version of the JVM running this instance, taken from the standard java.version system
   * property.
   */
  @CachedGauge(name = "nexus.analytics.java_version", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public String getJavaVersion() {
    return System.getProperty("java.version");
  }
}
