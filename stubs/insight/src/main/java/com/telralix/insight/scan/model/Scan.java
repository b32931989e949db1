// Stand-in for the outside scanner library: one scan: its id, settings and summary.
package com.telralix.insight.scan.model;

import java.util.UUID;

public class Scan
{
  private final String id = UUID.randomUUID().toString();

  private final ScanConfiguration configuration = new ScanConfiguration();

  private final ScanSummary summary = new ScanSummary();

  public String getId() {
    return id;
  }

  public ScanConfiguration getConfiguration() {
    return configuration;
  }

  public ScanSummary getSummary() {
    return summary;
  }
}
