/*
 * Stand-in for the host's configuration import API: the status of one applied entry, as sent back over REST.
 */
package org.sonatype.nexus.configuration.model;

import org.sonatype.nexus.configuration.ApplyStatus;

public class ApplyStatusXO
{
  private String configurationTypeId;

  private String message;

  private ApplyStatus status;

  public static ApplyStatusXO from(final String configurationTypeId, final String message, final ApplyStatus status) {
    ApplyStatusXO xo = new ApplyStatusXO();
    xo.setConfigurationTypeId(configurationTypeId);
    xo.setMessage(message);
    xo.setStatus(status);
    return xo;
  }

  public String getConfigurationTypeId() {
    return configurationTypeId;
  }

  public void setConfigurationTypeId(final String configurationTypeId) {
    this.configurationTypeId = configurationTypeId;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public ApplyStatus getStatus() {
    return status;
  }

  public void setStatus(final ApplyStatus status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return status + " " + message;
  }
}
