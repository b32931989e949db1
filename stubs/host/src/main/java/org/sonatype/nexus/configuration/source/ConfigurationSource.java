/*
 * Stand-in for the host's configuration import API: exports one kind of configuration and applies it back.
 */
package org.sonatype.nexus.configuration.source;

import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;

public interface ConfigurationSource
{
  List<ApplyStatusXO> applyToInstance(InstanceConfigurationXO instanceConfigurationXO);

  void applyToExport(InstanceConfigurationXO instanceConfigurationXO);

  String getConfigurationTypeId();

  Class<? extends ConfigurationXO> getConfigurationXOType();
}
