/*
 * Stand-in for the host's capability API: a capability type as the REST API lists it.
 */
package org.sonatype.nexus.capability;

public class CapabilityTypeDTO
{
  private final String id;

  private final String name;

  public CapabilityTypeDTO(final String id, final String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
