/*
 * Stand-in for the host's support zip API: what a support zip holds, asked from a host.
 */
package org.sonatype.nexus.common.log;

public class SupportZipGeneratorRequest
{
  private String hostname;

  private boolean systemInformation;

  private boolean configuration;

  private boolean log;

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  public boolean isSystemInformation() {
    return systemInformation;
  }

  public void setSystemInformation(final boolean systemInformation) {
    this.systemInformation = systemInformation;
  }

  public boolean isConfiguration() {
    return configuration;
  }

  public void setConfiguration(final boolean configuration) {
    this.configuration = configuration;
  }

  public boolean isLog() {
    return log;
  }

  public void setLog(final boolean log) {
    this.log = log;
  }
}
