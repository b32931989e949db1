/*
 * Stand-in for the host's replication API: how a format turns the paths of replicated packages into the
 * paths it serves them at.
 */
package org.sonatype.nexus.repository.replication;

import java.util.List;

import org.sonatype.nexus.repository.Repository;

public interface PullReplicationSupport
{
  List<String> translatePaths(Repository repository, List<String> urls);
}
