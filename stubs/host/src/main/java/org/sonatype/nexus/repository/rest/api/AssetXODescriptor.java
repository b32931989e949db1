/*
 * Stand-in for the host's REST model: the format-specific attributes a format adds to its assets' REST form.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.Set;

public interface AssetXODescriptor
{
  /**
   * The keys of the format's asset attributes shown over REST.
   */
  Set<String> listExposedAttributeKeys();
}
