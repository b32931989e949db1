/*
 * Stand-in for the host's repository REST model: the cleanup policies of a repository.
 */
package org.sonatype.nexus.repository.rest.api.model;

import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CleanupPolicyAttributes
{
  private final Collection<String> policyNames;

  @JsonCreator
  public CleanupPolicyAttributes(@JsonProperty("policyNames") final Collection<String> policyNames) {
    this.policyNames = policyNames;
  }

  public Collection<String> getPolicyNames() {
    return policyNames;
  }
}
