/*
 * Contract for reading and replacing the persisted per-format ignore pattern lists.
 */
package com.telralix.nexus.clm.internal;

import java.util.List;
import java.util.Map;

public interface FirewallIgnorePatternsStore
{
  public Map<String, List<String>> load();

  public void save(final Map<String, List<String>> regexpsByFormat);
}
