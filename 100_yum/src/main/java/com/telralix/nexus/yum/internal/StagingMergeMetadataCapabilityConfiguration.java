/*
 * Reads the build promotion profile id from the capability properties under key "profile". The
 * value is null when the key is missing, while a null map fails fast with a NullPointerException.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * {@link StagingMergeMetadataCapability} configuration.
 */
public class StagingMergeMetadataCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String PROFILE_ID = "profile";

  private String profileId;

  public StagingMergeMetadataCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    profileId = properties.get(PROFILE_ID);
  }

  public String getProfileId() {
    return profileId;
  }

  @Override
  public String toString() {
    // For profile p1, this prints StagingMergeMetadataCapabilityConfiguration{repositoryId='p1'}.
    final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
    sb.append("{");
    sb.append("repositoryId='").append(profileId).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
