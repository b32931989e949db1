/*
 * Stand-in for the host's Maven format: the facet of a Maven repository.
 */
package org.sonatype.nexus.repository.maven;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface MavenFacet
    extends Facet
{
  VersionPolicy getVersionPolicy();

  MavenPathParser getMavenPathParser();
}
