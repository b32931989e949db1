/*
 * Stand-in for the host's content import: a format's (bean qualifier) last touch to an imported asset's
 * attributes.
 */
package org.sonatype.nexus.repository.content.importtask;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

public interface ImportPostProcessor
{
  void attributePostProcessing(Repository repository, Asset asset);
}
