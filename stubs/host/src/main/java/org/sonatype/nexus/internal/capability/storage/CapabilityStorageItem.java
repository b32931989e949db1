/*
 * Stand-in for the host's capability storage: a stored capability.
 */
package org.sonatype.nexus.internal.capability.storage;

import java.util.Map;

public interface CapabilityStorageItem
{
  String getType();

  void setType(String type);

  boolean isEnabled();

  void setEnabled(boolean enabled);

  String getNotes();

  void setNotes(String notes);

  Map<String, String> getProperties();

  void setProperties(Map<String, String> properties);
}
