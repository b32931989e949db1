/*
 * Declares the cleanup criteria that Docker repositories support, as a fixed map from criterion
 * key to an enabled flag, registered under the "docker" qualifier.
 */
package org.sonatype.nexus.repository.docker.internal.cleanup;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Docker {@link CleanupPolicyConfiguration} implementation.
 */
@Singleton
@Component
@Qualifier("docker")
public class DockerCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    // Every criterion except isPrerelease is enabled, and the built map is immutable, so callers
    // cannot alter this set at runtime.
    return ImmutableMap.<String, Boolean>builder()
        .put("lastBlobUpdated", true)
        .put("lastDownloaded", true)
        .put("isPrerelease", false)
        .put("regex", true)
        .put("retain", true)
        .put("sortBy", true)
        .build();
  }
}
