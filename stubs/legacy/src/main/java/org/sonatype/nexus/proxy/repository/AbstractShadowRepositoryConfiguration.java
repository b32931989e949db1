/*
 * Stand-in for the older host's repository API: the own settings of a shadow type: its master.
 */
package org.sonatype.nexus.proxy.repository;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.model.AbstractXpp3DomExternalConfigurationHolder;

public abstract class AbstractShadowRepositoryConfiguration
    extends AbstractXpp3DomExternalConfigurationHolder
{
  protected AbstractShadowRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }

  public String getMasterRepositoryId() {
    return getNodeValue("masterRepositoryId", null);
  }
}
