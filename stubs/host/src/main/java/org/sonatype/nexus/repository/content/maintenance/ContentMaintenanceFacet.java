/*
 * Stand-in for the host's maintenance facet API: deletes a repository's components (with their assets).
 */
package org.sonatype.nexus.repository.content.maintenance;

import java.util.Set;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.Component;

@Facet.Exposed
public interface ContentMaintenanceFacet
    extends Facet
{
  /**
   * Deletes the component and its assets; the paths of the assets deleted.
   */
  Set<String> deleteComponent(Component component);
}
