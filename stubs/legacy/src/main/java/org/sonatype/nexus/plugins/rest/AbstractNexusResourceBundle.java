/*
 * Stand-in for the older host's REST layer: base of the plugins' static resource bundles.
 */
package org.sonatype.nexus.plugins.rest;

import java.util.Collections;
import java.util.List;

public abstract class AbstractNexusResourceBundle
    implements NexusResourceBundle
{
  @Override
  public List<StaticResource> getContributedResouces() {
    return Collections.emptyList();
  }
}
