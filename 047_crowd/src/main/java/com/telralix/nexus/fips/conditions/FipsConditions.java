package com.telralix.nexus.fips.conditions;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.capability.Condition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Capability conditions on the server's FIPS mode (setting {@code nexus.fips.enabled}).
 */
@Component
public class FipsConditions
{
  private final boolean fipsEnabled;

  public FipsConditions(@Value("${nexus.fips.enabled:false}") final boolean fipsEnabled) {
    this.fipsEnabled = fipsEnabled;
  }

  /**
   * Satisfied while the server does not run in FIPS mode, which the feature cannot work in.
   */
  public Condition fipsIsNotEnabled(final Feature feature) {
    return () -> !fipsEnabled;
  }
}
