/*
 * Stand-in for the older host's REST layer: the static resources a plugin contributes.
 */
package org.sonatype.nexus.plugins.rest;

import java.util.List;

public interface NexusResourceBundle
{
  List<StaticResource> getContributedResouces();
}
