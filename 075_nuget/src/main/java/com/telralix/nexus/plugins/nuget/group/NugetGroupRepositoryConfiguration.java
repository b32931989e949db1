/*
 * Passes the group's XML configuration to the base class and adds nothing, giving NuGet groups a
 * configuration type of their own.
 */
package com.telralix.nexus.plugins.nuget.group;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.proxy.repository.AbstractGroupRepositoryConfiguration;

/**
 * External configuration of a NuGet group.
 */
public final class NugetGroupRepositoryConfiguration
    extends AbstractGroupRepositoryConfiguration
{
  public NugetGroupRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }
}
