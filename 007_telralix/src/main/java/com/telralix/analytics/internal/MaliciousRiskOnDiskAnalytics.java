/*
 * Reports malicious risk analytics as two gauges. One is a five-minute cached on-disk total taken
 * from the optional MaliciousRiskService. The other is a feature map built from the malware risk
 * property. The service may be absent, and in that case the on-disk gauge reports an empty map.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.risk.riskondisk.MaliciousRiskOnDiskCountResponse;
import com.telralix.nexus.risk.visualizer.MaliciousRiskService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class MaliciousRiskOnDiskAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{
  private final MaliciousRiskService maliciousRiskService;

  private final boolean malwareRiskEnabled;

  /**
   * The service parameter is Nullable, so the component can be built without it.
   */
  @Autowired(required = false)
  public MaliciousRiskOnDiskAnalytics(
      @Nullable final MaliciousRiskService maliciousRiskService,
      @Value("${nexus.malware.risk.enabled:true}") final Boolean malwareRiskEnabled)
  {
    this.maliciousRiskService = maliciousRiskService;
    // The property defaults to true when it is not set, so the feature is reported as enabled
    // unless the property is explicitly false.
    this.malwareRiskEnabled = malwareRiskEnabled;
  }

  @CachedGauge(name = "nexus.analytics.malicious_risk_on_disk", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Map<String, Object> maliciousRiskOnDisk() {
    Map<String, Object> map = new HashMap<>();
    // When the service is null, "total_count" is left out entirely rather than reported as zero.
    if(maliciousRiskService != null) {
      final MaliciousRiskOnDiskCountResponse maliciousRiskOnDiskCountResponse =  maliciousRiskService.getMaliciousRiskOnDiskCount();
      map.put("total_count", maliciousRiskOnDiskCountResponse.totalCount);
    }
    return map;
  }

  @Gauge(name = "nexus.analytics.malware_risk_feature", absolute = true)
  public Map<String, Object> malwareRiskFeature() {
    Map<String, Object> map = new HashMap<>();
    // Both keys are filled from the same flag, so they always hold equal values.
    map.put("malware_risk_enabled", malwareRiskEnabled);
    map.put("malware_risk_on_disk_enabled", malwareRiskEnabled);
    return map;
  }
}
