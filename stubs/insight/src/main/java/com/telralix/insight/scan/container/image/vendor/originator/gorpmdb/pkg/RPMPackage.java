// Stand-in for the scanner's RPM database entry (outside scanner library): one installed package as JSON.
package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg;

public class RPMPackage
{
  private String name;

  private String version;

  private String release;

  private int epoch;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public String getRelease() {
    return release;
  }

  public void setRelease(final String release) {
    this.release = release;
  }

  public int getEpoch() {
    return epoch;
  }

  public void setEpoch(final int epoch) {
    this.epoch = epoch;
  }
}
