/*
 * Wraps one health data service call in a Guava memoizing supplier, so the count loads at most
 * once per cacheMinutes (60 unless configured) and all callers share it. load() asks the service,
 * converts a successful result and always closes it. A thrown failure becomes an
 * IllegalStateException, which getRiskOnDiskCount turns into an empty response.
 */
package com.telralix.nexus.risk.riskondisk;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Suppliers;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps the count of malicious components on disk that the health data service reports, asked again once the
 * cached count is older than the cache time.
 */
@Component
@Singleton
public class MaliciousRiskOnDiskCacheHelper
    extends ComponentSupport
{
  private final HdsService hdsService;

  private final com.google.common.base.Supplier<MaliciousRiskOnDiskCountResponse> cache;

  @Inject
  public MaliciousRiskOnDiskCacheHelper(
      final HdsService hdsService,
      @Value("${nexus.malware.risk.cacheMinutes:60}") final int cacheMinutes)
  {
    this.hdsService = hdsService;
    this.cache = Suppliers.memoizeWithExpiration(this::load, cacheMinutes, TimeUnit.MINUTES);
  }

  public MaliciousRiskOnDiskCountResponse getRiskOnDiskCount() {
    try {
      return cache.get();
    }
    catch (IllegalStateException e) {
      // Guava does not memoize a thrown exception, so a failed load is retried on the next call;
      // until then, callers get zero counts.
      return new MaliciousRiskOnDiskCountResponse(Map.of());
    }
  }

  private MaliciousRiskOnDiskCountResponse load() {
    HttpResult result = null;
    try {
      result = hdsService.getMaliciousContent();
      if (result.isSuccess()) {
        return new MaliciousRiskOnDiskCountResponse(hdsService.convertMaliciousContent(result));
      }
      log.debug("Malicious content not available from the health data service");
    }
    catch (Exception e) {
      log.warn("Unable to read malicious content from the health data service", e);
      throw new IllegalStateException("Unable to read malicious content from the health data service", e);
    }
    finally {
      // result is still null if getMaliciousContent throws, so it is checked before closing.
      if (result != null) {
        result.close();
      }
    }
    // A non-success reply gives an empty, zero-count response that, unlike a failure, stays cached
    // until the time runs out.
    return new MaliciousRiskOnDiskCountResponse(Map.of());
  }
}
