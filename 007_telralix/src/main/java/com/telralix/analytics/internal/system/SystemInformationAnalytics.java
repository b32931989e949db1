/*
 * Publishes a single cached gauge holding a map of host facts. The map contains the CPU model
 * string from the injected CpuInfo, the JVM's total memory in bytes and the available processor
 * count. It is recomputed at most every six hours.
 */
package com.telralix.analytics.internal.system;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.system.cpu.CpuInfo;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Provider;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SystemInformationAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{
  private static final String NAME = "nexus.analytics.system_information";

  private final CpuInfo cpuInfo;

  @Autowired
  public SystemInformationAnalytics(final Provider<CpuInfo> cpuInfoProvider) {
    // The provider is resolved once, here, so one CpuInfo instance and its cached CPU type serve
    // every later read.
    this.cpuInfo = cpuInfoProvider.get();
  }

  @CachedGauge(name = NAME, absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Map<String, Object> systemInformationAnalytics() {
    Runtime runtime = Runtime.getRuntime();
    // getType never returns null because it falls back to unknown, which matters since
    // ImmutableMap.of rejects null values.
    return ImmutableMap.of(
          "cpuType", cpuInfo.getType(),
          "totalMemory", runtime.totalMemory(),
          "availableCPUs", runtime.availableProcessors()
    );
  }
}
