/*
 * Registers a configurator for NuGet groups that keeps every behaviour of the base group
 * configurator.
 */
package com.telralix.nexus.plugins.nuget.group;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.repository.AbstractGroupRepositoryConfigurator;

@Component(role = NugetGroupRepositoryConfigurator.class)
public final class NugetGroupRepositoryConfigurator
    extends AbstractGroupRepositoryConfigurator
{
    // same as default
}
