/*
 * Holds a NuGet repository's external XML configuration, using only the proxy configuration
 * handling it inherits.
 */
package com.telralix.nexus.plugins.nuget.proxy;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.proxy.repository.AbstractProxyRepositoryConfiguration;

public final class NugetRepositoryConfiguration
    extends AbstractProxyRepositoryConfiguration
{
  public NugetRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }
}
