/*
 * Stand-in for the older host's capabilities: gives the entries of a ProviderCombobox named after the provider.
 */
package org.sonatype.nexus.capability.spi;

import java.util.List;

import org.sonatype.nexus.capabilities.model.SelectableEntryXO;

public interface SelectableEntryProvider
{
  List<SelectableEntryXO> get(Parameters params);

  /**
   * The parameters of the UI's request for the entries.
   */
  interface Parameters
  {
    String get(String name);
  }
}
