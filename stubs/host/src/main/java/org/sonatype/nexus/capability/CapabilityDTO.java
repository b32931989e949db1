/*
 * Stand-in for the host's capability API: a capability as the REST API shows and takes it.
 */
package org.sonatype.nexus.capability;

import java.util.Map;

public class CapabilityDTO
{
  private String id;

  private String type;

  private String notes;

  private boolean enabled;

  private Map<String, String> properties;

  public CapabilityDTO() {
  }

  public CapabilityDTO(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    this.id = context.id().toString();
    this.type = context.type().toString();
    this.notes = context.notes();
    this.enabled = context.isEnabled();
    this.properties = context.properties();
  }

  public static CapabilityTypeDTO fromCapabilityDescriptor(final CapabilityDescriptor descriptor) {
    return new CapabilityTypeDTO(descriptor.type().toString(), descriptor.name());
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(final String notes) {
    this.notes = notes;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final Map<String, String> properties) {
    this.properties = properties;
  }
}
