/*
 * Supplies the cleanup criteria flags for the format qualified as "swift", mapping each criterion
 * key to a boolean.
 */
package com.telralix.nexus.repository.swift.internal.cleanup;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Cleanup policy configuration for Swift format.
 */
@Singleton
@Qualifier("swift")
@Component
public class SwiftCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    // The builder creates a new immutable map on each call, so callers cannot alter it. Prerelease
    // is the only criterion set to false.
    return ImmutableMap.<String, Boolean>builder()
        .put("lastBlobUpdated", true)
        .put("lastDownloaded", true)
        .put("isPrerelease", false)
        .put("regex", true)
        .build();
  }
}
