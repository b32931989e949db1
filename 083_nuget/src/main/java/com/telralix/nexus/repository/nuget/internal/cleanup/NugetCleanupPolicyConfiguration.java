/*
 * Declares, for the NuGet format, which cleanup policy criteria apply, as a fixed map from
 * criterion key to a Boolean flag that is returned on every call.
 */
package com.telralix.nexus.repository.nuget.internal.cleanup;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cleanup Policy options supported for NuGet.
 */
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("nuget")
public class NugetCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    // Only isPrerelease is flagged false and the other three keys are true; the map is immutable,
    // so callers cannot change it.
    return ImmutableMap.of(
        "lastBlobUpdated", true,
        "lastDownloaded", true,
        "isPrerelease", false,
        "regex", true
    );
  }
}
