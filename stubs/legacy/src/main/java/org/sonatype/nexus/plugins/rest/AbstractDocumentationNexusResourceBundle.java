/*
 * Stand-in for the older host's REST layer: publishes a plugin's REST API documentation, read from
 * the docs folder of the plugin's jar, under the plugin's id.
 */
package org.sonatype.nexus.plugins.rest;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDocumentationNexusResourceBundle
    implements NexusResourceBundle
{
  public abstract String getPluginId();

  public abstract String getDescription();

  /**
   * The documentation is served as it is; nothing more is contributed here.
   */
  @Override
  public List<StaticResource> getContributedResouces() {
    return new ArrayList<>();
  }
}
