/*
 * Holds the replicator settings: executables, sync batch size, debug flag, interval, run mode and
 * the list of sources. The no-argument constructor fills in defaults, and the setters replace
 * individual values.
 */
package com.telralix.nexus.replication.cli.configuration;

import java.util.List;

public class ReplicatorConfiguration
{
  private String rsyncExecutable;

  private String awsExecutable;

  /**
   * The boxed types let a setter store null, which the getters then return as is.
   */
  private Integer syncBatchSize;

  private Boolean debug;

  private Integer interval;

  private Mode mode;

  /**
   * The list stays null until it is passed to the constructor or the setter.
   */
  private List<SourceBlobStoreConfig> sources;

  /**
   * Defaults: the bare command names "rsync" and "aws", batches of 10, debug off, interval 1 and
   * repeated runs.
   */
  public ReplicatorConfiguration() {
    this.rsyncExecutable = "rsync";
    this.awsExecutable = "aws";
    this.syncBatchSize = 10;
    this.debug = false;
    this.interval = 1;
    this.mode = Mode.RUN_ALWAYS;
  }

  public ReplicatorConfiguration(final List<SourceBlobStoreConfig> sources) {
    // Calling this() first keeps every default when only the sources are given.
    this();
    this.sources = sources;
  }

  public String getRsyncExecutable() {
    return rsyncExecutable;
  }

  public void setRsyncExecutable(final String rsyncPath) {
    this.rsyncExecutable = rsyncPath;
  }

  public String getAwsExecutable() {
    return awsExecutable;
  }

  public void setAwsExecutable(final String awsPath) {
    this.awsExecutable = awsPath;
  }

  public Integer getSyncBatchSize() {
    return syncBatchSize;
  }

  public void setSyncBatchSize(final Integer syncBatchSize) {
    this.syncBatchSize = syncBatchSize;
  }

  public Boolean isDebug() {
    return debug;
  }

  public void setDebug(final Boolean debug) {
    this.debug = debug;
  }

  public Integer getInterval() {
    return interval;
  }

  public void setInterval(final Integer interval) {
    this.interval = interval;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(final Mode mode) {
    this.mode = mode;
  }

  public List<SourceBlobStoreConfig> getSources() {
    return sources;
  }

  public void setSources(final List<SourceBlobStoreConfig> sources) {
    this.sources = sources;
  }

  @Override
  public String toString() {
    // The mode is not included in this text.
    return "Configuration {" + System.lineSeparator() +
        "  rsyncExecutable=" + rsyncExecutable + "," + System.lineSeparator() +
        "  awsExecutable=" + awsExecutable + "," + System.lineSeparator() +
        "  syncBatchSize=" + syncBatchSize + "," + System.lineSeparator() +
        "  debug=" + debug + "," + System.lineSeparator() +
        "  interval=" + interval + "," + System.lineSeparator() +
        "  sources=" + sources + System.lineSeparator() +
        '}';
  }
}
