/*
 * Stand-in for the host's repository REST model, Swift part: whether the repository requires authentication.
 */
package org.sonatype.nexus.repository.rest.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SwiftAttributes
{
  private final Boolean requireAuthentication;

  @JsonCreator
  public SwiftAttributes(@JsonProperty("requireAuthentication") final Boolean requireAuthentication) {
    this.requireAuthentication = requireAuthentication;
  }

  public Boolean getRequireAuthentication() {
    return requireAuthentication;
  }
}
