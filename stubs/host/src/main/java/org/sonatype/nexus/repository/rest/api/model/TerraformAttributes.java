/*
 * Stand-in for the host's repository REST model, Terraform part: whether the repository requires authentication
 * (unset: the format's default).
 */
package org.sonatype.nexus.repository.rest.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TerraformAttributes
{
  private final Boolean requireAuthentication;

  public TerraformAttributes() {
    this(null);
  }

  @JsonCreator
  public TerraformAttributes(@JsonProperty("requireAuthentication") final Boolean requireAuthentication) {
    this.requireAuthentication = requireAuthentication;
  }

  public Boolean getRequireAuthentication() {
    return requireAuthentication;
  }
}
