/*
 * Stand-in for the host's repository REST model: whether a hosted repository's components are proprietary.
 */
package org.sonatype.nexus.repository.rest.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ComponentAttributes
{
  private final Boolean proprietaryComponents;

  @JsonCreator
  public ComponentAttributes(@JsonProperty("proprietaryComponents") final Boolean proprietaryComponents) {
    this.proprietaryComponents = proprietaryComponents;
  }

  public Boolean getProprietaryComponents() {
    return proprietaryComponents;
  }
}
