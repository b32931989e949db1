/*
 * Wraps the raw XML configuration of a NuGet shadow repository and hands it unchanged to the
 * shadow configuration base class, which does all reading of it.
 */
package com.telralix.nexus.plugins.nuget.shadow;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.proxy.repository.AbstractShadowRepositoryConfiguration;

/**
 * External configuration of a NuGet shadow (virtual) repository.
 */
public final class NugetShadowRepositoryConfiguration
    extends AbstractShadowRepositoryConfiguration
{
  public NugetShadowRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }
}
