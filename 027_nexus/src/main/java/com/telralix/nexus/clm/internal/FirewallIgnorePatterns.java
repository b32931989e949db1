/*
 * Read and write contract for regular-expression lists keyed by format name.
 */
package com.telralix.nexus.clm.internal;

import java.util.List;
import java.util.Map;

public interface FirewallIgnorePatterns
{
  public Map<String, List<String>> getRegexpsByFormat();

  public void setRegexpsByFormat(final Map<String, List<String>> regexpsByFormat);
}
