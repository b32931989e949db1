/*
 * Stand-in for the older host's configuration model: makes the holder of a repository type's own
 * settings.
 */
package org.sonatype.nexus.configuration.model;

public interface CRepositoryExternalConfigurationHolderFactory<T extends AbstractXpp3DomExternalConfigurationHolder>
{
  T createExternalConfigurationHolder(CRepository config);
}
