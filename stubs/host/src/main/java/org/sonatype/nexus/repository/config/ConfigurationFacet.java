/*
 * Stand-in for the host's configuration facet: a section of a repository's configuration read as an object.
 */
package org.sonatype.nexus.repository.config;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface ConfigurationFacet
    extends Facet
{
  <T> T readSection(Configuration configuration, String section, Class<T> type);
}
