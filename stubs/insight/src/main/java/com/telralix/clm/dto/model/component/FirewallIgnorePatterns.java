/*
 * Stand-in for the policy server client's data model: the path patterns per repository format that the firewall leaves unevaluated.
 */
package com.telralix.clm.dto.model.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirewallIgnorePatterns
{
  public Map<String, List<String>> regexpsByRepositoryFormat = new HashMap<>();
}
