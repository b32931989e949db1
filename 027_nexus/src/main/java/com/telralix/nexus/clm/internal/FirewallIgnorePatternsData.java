/*
 * Mutable holder of the format-to-regex map that the DAO persists and the export serializes. It
 * starts as an empty immutable map; the setter rejects null and keeps the given map itself, not a
 * copy.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class FirewallIgnorePatternsData
    implements FirewallIgnorePatterns
{
  private Map<String, List<String>> regexpsByFormat = ImmutableMap.of();

  @Override
  public Map<String, List<String>> getRegexpsByFormat() {
    return regexpsByFormat;
  }

  @Override
  public void setRegexpsByFormat(final Map<String, List<String>> regexpsByFormat) {
    this.regexpsByFormat = checkNotNull(regexpsByFormat);
  }
}
