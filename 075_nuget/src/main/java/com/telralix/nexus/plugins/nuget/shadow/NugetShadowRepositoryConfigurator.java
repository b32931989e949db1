package com.telralix.nexus.plugins.nuget.shadow;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.repository.AbstractShadowRepositoryConfigurator;

/**
 * NuGet shadow repository configurator.
 */
@Component(role = NugetShadowRepositoryConfigurator.class)
public final class NugetShadowRepositoryConfigurator
    extends AbstractShadowRepositoryConfigurator
{
}
