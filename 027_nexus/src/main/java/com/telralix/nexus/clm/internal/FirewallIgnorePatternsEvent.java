/*
 * Change notification carrying a patterns map and a locality flag; the store posts one with
 * isLocal true.
 */
package com.telralix.nexus.clm.internal;

import java.util.List;
import java.util.Map;

public interface FirewallIgnorePatternsEvent
{
  public boolean isLocal();
  public Map<String, List<String>> getRegexpsByFormat();
}
