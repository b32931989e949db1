/*
 * Holds the two settings read from the capability's property map: the staging profile id under key
 * "profile" and the alias text under key "aliases". Either one is null when its key is absent;
 * only a null map is rejected, with a NullPointerException.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * {@link StagingGenerateMetadataCapability} configuration.
 */
public class StagingGenerateMetadataCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String PROFILE_ID = "profile";

  @NonNls
  public static final String ALIASES = "aliases";

  private String profileId;

  private String aliases;

  public StagingGenerateMetadataCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    profileId = properties.get(PROFILE_ID);
    aliases = properties.get(ALIASES);
  }

  public String getProfileId() {
    return profileId;
  }

  public String getAliases() {
    return aliases;
  }

  @Override
  public String toString() {
    // For profile p1 with no aliases, this prints
    // StagingGenerateMetadataCapabilityConfiguration{repositoryId='p1', aliases='null'}.
    final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
    sb.append("{");
    sb.append("repositoryId='").append(profileId).append('\'');
    sb.append(", aliases='").append(aliases).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
