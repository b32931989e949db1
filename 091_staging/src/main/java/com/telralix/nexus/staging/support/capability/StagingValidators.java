/*
 * Builds capability validators that accept a capability's properties only when one named property
 * holds the id of a profile that the staging configuration can read.
 */
package com.telralix.nexus.staging.support.capability;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.staging.persist.StagingConfiguration;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Capability validators about staging.
 */
@Named
@Singleton
public class StagingValidators
{
  private final StagingConfiguration stagingConfiguration;

  @Inject
  public StagingValidators(final StagingConfiguration stagingConfiguration) {
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
  }

  /**
   * Valid when the property holds the id of an existing staging profile.
   */
  public Validator profileExists(final CapabilityType type, final String propertyKey) {
    checkNotNull(type);
    checkNotNull(propertyKey);
    // The key is captured here, and the lookup runs on each isValid call rather than once.
    return new Validator()
    {
      @Override
      public boolean isValid(final Map<String, String> properties) {
        String profileId = properties.get(propertyKey);
        // A missing key gives null and fails with no lookup. Because the profile is read on every
        // call, a profile removed after an earlier success makes the next call fail.
        return profileId != null && stagingConfiguration.readProfile(profileId) != null;
      }
    };
  }
}
