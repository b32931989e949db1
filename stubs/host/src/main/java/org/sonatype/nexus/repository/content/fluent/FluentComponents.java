/*
 * Stand-in for the host's fluent content API: the components of a repository.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;

public interface FluentComponents
{
  FluentComponentBuilder name(String name);

  /**
   * The versions of the components with this namespace and name.
   */
  Collection<String> versions(String namespace, String name);
}
