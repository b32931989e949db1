/*
 * Stand-in for the host's configuration import API: one section of an exported instance configuration,
 * told apart by its type id.
 */
package org.sonatype.nexus.configuration.model;

public interface ConfigurationXO
{
  String getConfigurationTypeId();

  /**
   * Converts the section to the host's configuration object; sections that need collaborators for that
   * offer their own conversion instead.
   */
  default Object toConfiguration() {
    throw new UnsupportedOperationException("No plain conversion for " + getConfigurationTypeId());
  }
}
