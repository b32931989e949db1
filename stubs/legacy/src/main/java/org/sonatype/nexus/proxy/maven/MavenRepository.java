/*
 * Stand-in for the older host's repository API: the Maven facet of a repository.
 */
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;

public interface MavenRepository
    extends Repository
{
  GavCalculator getGavCalculator();
}
