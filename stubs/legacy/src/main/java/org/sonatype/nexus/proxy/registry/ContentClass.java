/*
 * Stand-in for the older host's repository API: the kind of content a repository holds (maven2, nuget, ...).
 */
package org.sonatype.nexus.proxy.registry;

public interface ContentClass
{
  String getId();

  /**
   * Whether a repository of this content class can serve content of the other one.
   */
  boolean isCompatible(ContentClass contentClass);
}
