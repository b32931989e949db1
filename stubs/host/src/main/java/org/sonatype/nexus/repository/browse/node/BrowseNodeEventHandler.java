/*
 * Stand-in for the host's browse-tree event handling: the stand-in builds no browse tree from events, it only
 * tells whether event processing is paused (as during a migration's bulk load).
 */
package org.sonatype.nexus.repository.browse.node;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.stereotype.Component;

@Component
public class BrowseNodeEventHandler
    extends ComponentSupport
{
  private volatile boolean paused;

  public void pauseEventProcessing() {
    paused = true;
    log.info("Browse node event processing paused");
  }

  public void resumeEventProcessing() {
    paused = false;
    log.info("Browse node event processing resumed");
  }
}
