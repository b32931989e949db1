/*
 * Stand-in for the older host's configuration library: the model being upgraded and its version,
 * handed from one single-version upgrader to the next.
 */
package org.sonatype.configuration.upgrade;

public class UpgradeMessage
{
  private Object configuration;

  private String modelVersion;

  public Object getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final Object configuration) {
    this.configuration = configuration;
  }

  public String getModelVersion() {
    return modelVersion;
  }

  public void setModelVersion(final String modelVersion) {
    this.modelVersion = modelVersion;
  }
}
