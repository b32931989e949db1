package com.telralix.nexus.risk.visualizer;

import com.telralix.nexus.risk.riskondisk.MaliciousRiskOnDiskCacheHelper;
import com.telralix.nexus.risk.riskondisk.MaliciousRiskOnDiskCountResponse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Service to determine any riskOnDisk by looking at the cached risk-on-disk data
 */
@Component
@Singleton
@ConditionalOnProperty(
    name = "nexus.malware.risk.enabled",
    havingValue = "true",
    matchIfMissing = true)
public class MaliciousRiskService
    extends ComponentSupport
{
  private final MaliciousRiskOnDiskCacheHelper riskOnDiskCache;

  /**
   * The bean is created when nexus.malware.risk.enabled is true or unset, and is absent for any
   * other value.
   */
  @Inject
  public MaliciousRiskService(final MaliciousRiskOnDiskCacheHelper riskOnDiskCache) {
    this.riskOnDiskCache = riskOnDiskCache;
  }

  /**
   * Read the on-disk risk count from the cache
   *
   * @return risk summary held by the cache
   */
  public MaliciousRiskOnDiskCountResponse getMaliciousRiskOnDiskCount() {
    // Returns the count the cache helper already holds; this service does no scanning, so the
    // result is only as current as the cache.
    return riskOnDiskCache.getRiskOnDiskCount();
  }

}
