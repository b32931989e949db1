/*
 * Registers a NexusApiKey component whose hint is the "X-NuGet-ApiKey" name held in ROLE.
 */
package com.telralix.nexus.plugins.nuget.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.security.filter.authc.NexusApiKey;

/**
 * {@link NexusApiKey} for NuGet 'X-NuGet-ApiKey'.
 */
@Component(role = NexusApiKey.class, hint = NugetApiKey.ROLE)
public final class NugetApiKey
    implements NexusApiKey
{

  public static final String ROLE = "X-NuGet-ApiKey";

}
