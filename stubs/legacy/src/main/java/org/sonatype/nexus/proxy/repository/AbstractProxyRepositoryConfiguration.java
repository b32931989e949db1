/*
 * Stand-in for the older host's repository API: the own settings of a proxy repository type.
 */
package org.sonatype.nexus.proxy.repository;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.model.AbstractXpp3DomExternalConfigurationHolder;

public abstract class AbstractProxyRepositoryConfiguration
    extends AbstractXpp3DomExternalConfigurationHolder
{
  protected AbstractProxyRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }
}
