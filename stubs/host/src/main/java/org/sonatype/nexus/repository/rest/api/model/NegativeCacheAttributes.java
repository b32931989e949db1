/*
 * Stand-in for the host's repository REST model: a proxy's cache of "not found" answers.
 */
package org.sonatype.nexus.repository.rest.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NegativeCacheAttributes
{
  private final Boolean enabled;

  private final Integer timeToLive;

  @JsonCreator
  public NegativeCacheAttributes(
      @JsonProperty("enabled") final Boolean enabled,
      @JsonProperty("timeToLive") final Integer timeToLive)
  {
    this.enabled = enabled;
    this.timeToLive = timeToLive;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public Integer getTimeToLive() {
    return timeToLive;
  }
}
