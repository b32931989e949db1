/*
 * Stand-in for the host's repository REST model: a proxy's pre-emptive pull settings.
 */
package org.sonatype.nexus.repository.rest.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ReplicationAttributes
{
  private final Boolean preemptivePullEnabled;

  private final String assetPathRegex;

  @JsonCreator
  public ReplicationAttributes(
      @JsonProperty("preemptivePullEnabled") final Boolean preemptivePullEnabled,
      @JsonProperty("assetPathRegex") final String assetPathRegex)
  {
    this.preemptivePullEnabled = preemptivePullEnabled;
    this.assetPathRegex = assetPathRegex;
  }

  public Boolean getPreemptivePullEnabled() {
    return preemptivePullEnabled;
  }

  public String getAssetPathRegex() {
    return assetPathRegex;
  }
}
