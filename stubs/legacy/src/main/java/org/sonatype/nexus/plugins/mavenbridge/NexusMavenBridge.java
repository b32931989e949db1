/*
 * Stand-in for the older host's Maven bridge: resolves Maven dependency graphs against the
 * server's own repositories.
 */
package org.sonatype.nexus.plugins.mavenbridge;

import java.util.List;

import org.sonatype.aether.RepositoryListener;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.graph.DependencyNode;
import org.sonatype.nexus.proxy.maven.MavenRepository;

public interface NexusMavenBridge
{
  /**
   * The graph of the dependency and its transitive dependencies, read from the given repositories;
   * the listeners are told of each event while it is collected.
   */
  DependencyNode collectDependencies(Dependency dependency, List<MavenRepository> repositories,
                                     RepositoryListener... listeners) throws Exception;
}
