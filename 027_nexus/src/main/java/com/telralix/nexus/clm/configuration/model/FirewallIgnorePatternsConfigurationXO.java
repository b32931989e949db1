/*
 * Configuration transfer object holding ignore regular expressions grouped by format name.
 * toConfiguration and from convert between it and the FirewallIgnorePatterns model, and equality
 * depends only on that map.
 */
package com.telralix.nexus.clm.configuration.model;

import com.telralix.nexus.clm.internal.FirewallIgnorePatterns;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsData;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

public class FirewallIgnorePatternsConfigurationXO
    implements ConfigurationXO
{
  public static final String TYPE_ID = "firewall_ignore_patterns";

  /**
   * Format name mapped to a list of regular expression strings; null until set, and equals treats
   * two null maps as equal.
   */
  private Map<String, List<String>> regexpsByFormat;

  public Map<String, List<String>> getRegexpsByFormat() {
    return regexpsByFormat;
  }

  public void setRegexpsByFormat(final Map<String, List<String>> regexpsByFormat) {
    this.regexpsByFormat = regexpsByFormat;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // The exact class comparison keeps equals symmetric with subclasses, and hashCode hashes the
    // same single map so equal objects hash alike.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final FirewallIgnorePatternsConfigurationXO that = (FirewallIgnorePatternsConfigurationXO) o;

    return Objects.equals(getRegexpsByFormat(), that.getRegexpsByFormat());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getRegexpsByFormat());
  }

  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public FirewallIgnorePatterns toConfiguration() {
    FirewallIgnorePatterns configuration = new FirewallIgnorePatternsData();
    configuration.setRegexpsByFormat(getRegexpsByFormat());
    return configuration;
  }

  /**
   * Unlike the health check XO, a null configuration is not handled here and throws
   * NullPointerException on the first call.
   */
  public static FirewallIgnorePatternsConfigurationXO from(final FirewallIgnorePatterns configuration) {
    final FirewallIgnorePatternsConfigurationXO xo = new FirewallIgnorePatternsConfigurationXO();
    xo.setRegexpsByFormat(configuration.getRegexpsByFormat());
    return xo;
  }  
}
