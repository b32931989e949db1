/*
 * Stand-in for the older host's repository API: the repository targets of the server.
 */
package org.sonatype.nexus.proxy.target;

import java.util.Set;

import org.sonatype.nexus.proxy.registry.ContentClass;

public interface TargetRegistry
{
  /**
   * The targets of the content class whose patterns match the path.
   */
  Set<Target> getTargetsForContentClassPath(ContentClass contentClass, String path);
}
