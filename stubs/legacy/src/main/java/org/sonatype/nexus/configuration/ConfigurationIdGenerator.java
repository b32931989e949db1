/*
 * Stand-in for the older host's configuration: makes ids for new configuration entries.
 */
package org.sonatype.nexus.configuration;

public interface ConfigurationIdGenerator
{
  /**
   * A new id, unlike any given before.
   */
  String generateId();
}
