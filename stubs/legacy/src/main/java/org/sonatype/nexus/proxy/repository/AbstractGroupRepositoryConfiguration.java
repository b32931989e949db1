/*
 * Stand-in for the older host's repository API: the own settings of a group type: its members.
 */
package org.sonatype.nexus.proxy.repository;

import java.util.List;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.model.AbstractXpp3DomExternalConfigurationHolder;

public abstract class AbstractGroupRepositoryConfiguration
    extends AbstractXpp3DomExternalConfigurationHolder
{
  protected AbstractGroupRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }

  public List<String> getMemberRepositoryIds() {
    return getNodeValues("memberRepositories");
  }
}
