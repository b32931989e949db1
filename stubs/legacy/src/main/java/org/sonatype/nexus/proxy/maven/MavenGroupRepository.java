/*
 * Stand-in for the older host's Maven support: a group of Maven repositories.
 */
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.repository.GroupRepository;

public interface MavenGroupRepository
    extends MavenRepository, GroupRepository
{
}
