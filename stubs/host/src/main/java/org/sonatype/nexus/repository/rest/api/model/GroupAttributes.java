/*
 * Stand-in for the host's repository REST model: a group's members, in order.
 */
package org.sonatype.nexus.repository.rest.api.model;

import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupAttributes
{
  private final Collection<String> memberNames;

  @JsonCreator
  public GroupAttributes(@JsonProperty("memberNames") final Collection<String> memberNames) {
    this.memberNames = memberNames;
  }

  public Collection<String> getMemberNames() {
    return memberNames;
  }
}
