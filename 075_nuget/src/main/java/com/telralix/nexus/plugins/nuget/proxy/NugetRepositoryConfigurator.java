package com.telralix.nexus.plugins.nuget.proxy;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.repository.AbstractProxyRepositoryConfigurator;

/**
 * Registered under its own class as role, so NugetRepository can inject it directly.
 */
@Component(role = NugetRepositoryConfigurator.class)
public final class NugetRepositoryConfigurator
    extends AbstractProxyRepositoryConfigurator
{
  // same as default
}
