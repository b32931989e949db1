// Stand-in for the outside scanner library: the counts and times of a scan.
package com.telralix.insight.scan.model;

public class ScanSummary
{
  private long startTime;

  private long endTime;

  private int files;

  private int archives;

  private int snapshots;

  public void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getFiles() {
    return files;
  }

  public void setFiles(final int files) {
    this.files = files;
  }

  public int getArchives() {
    return archives;
  }

  public void setArchives(final int archives) {
    this.archives = archives;
  }

  public int getSnapshots() {
    return snapshots;
  }

  public void setSnapshots(final int snapshots) {
    this.snapshots = snapshots;
  }
}
