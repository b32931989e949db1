package com.telralix.nexus.risk.riskondisk;

import java.util.Map;

/**
 * How many malicious components are on disk, in all and per ecosystem.
 */
public class MaliciousRiskOnDiskCountResponse
{
  public long totalCount;

  public Map<String, Long> countByEcosystem;

  public MaliciousRiskOnDiskCountResponse(final Map<String, Long> countByEcosystem) {
    this.countByEcosystem = countByEcosystem;
    this.totalCount = countByEcosystem.values().stream().mapToLong(Long::longValue).sum();
  }
}
