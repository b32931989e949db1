package com.telralix.nexus.plugins.nuget.proxy;

import org.sonatype.nexus.proxy.repository.HostedRepository;

/**
 * Facet of a NuGet repository that packages are pushed into.
 */
public interface NugetHostedRepository
    extends HostedRepository
{
}
