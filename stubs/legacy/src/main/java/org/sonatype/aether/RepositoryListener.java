/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): told of events
 * during resolution.
 */
package org.sonatype.aether;

public interface RepositoryListener
{
  /**
   * No descriptor (POM) of the event's artifact was found in any repository.
   */
  void artifactDescriptorMissing(RepositoryEvent event);
}
