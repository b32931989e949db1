/*
 * Stand-in for the host's search indexing: the stand-in keeps no search index (a search reads the stored
 * components and their search records as it runs), so a request to index a component has nothing left to do.
 */
package org.sonatype.nexus.repository.content.search;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

@Component
public class SearchEventHandler
    extends ComponentSupport
{
  private volatile boolean processEvents = true;

  /**
   * Turns handling of index requests on or off (off while content is bulk-loaded, as by a migration).
   */
  public void setProcessEvents(final boolean processEvents) {
    this.processEvents = processEvents;
  }

  public void requestIndex(final String format, final int componentId, final Repository repository) {
    if (!processEvents) {
      return;
    }
    log.debug("Search of {} component {} in {} reads it when run", format, componentId, repository.getName());
  }
}
