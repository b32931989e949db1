/*
 * Stand-in for the host's capability storage: the stored form of a capability.
 */
package org.sonatype.nexus.internal.capability.storage;

import java.util.Map;

public class CapabilityStorageItemData
    implements CapabilityStorageItem
{
  private String type;

  private boolean enabled;

  private String notes;

  private Map<String, String> properties;

  @Override
  public String getType() {
    return type;
  }

  @Override
  public void setType(final String type) {
    this.type = type;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String getNotes() {
    return notes;
  }

  @Override
  public void setNotes(final String notes) {
    this.notes = notes;
  }

  @Override
  public Map<String, String> getProperties() {
    return properties;
  }

  @Override
  public void setProperties(final Map<String, String> properties) {
    this.properties = properties;
  }
}
