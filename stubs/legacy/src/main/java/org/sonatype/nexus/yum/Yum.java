/*
 * Stand-in for the older host's Yum plugin: the Yum metadata (repodata) of one repository.
 */
package org.sonatype.nexus.yum;

import org.sonatype.nexus.proxy.repository.Repository;

public interface Yum
{
  Repository getNexusRepository();
}
