/*
 * Tells the cleanup policy feature which criteria Cargo repositories support.
 */
package com.telralix.nexus.repository.cargo.internal.cleanup;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("cargo")
@Singleton
public class CargoCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{

  @Override
  public Map<String, Boolean> getConfiguration() {
    // Each key names a cleanup criterion and the flag says whether it is offered for Cargo: last
    // blob update, last download and regex are enabled, prerelease is disabled.
    return ImmutableMap.of(
        "lastBlobUpdated", Boolean.TRUE,
        "lastDownloaded", Boolean.TRUE,
        "isPrerelease", Boolean.FALSE,
        "regex", Boolean.TRUE
    );
  }
}
