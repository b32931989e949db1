/*
 * Stand-in for the host's UI plugin API: a plugin of the web UI, whose style sheet and script the index page loads.
 */
package org.sonatype.nexus.rapture;

public interface UiPluginDescriptor
{
  String getPluginId();

  boolean hasStyle();

  boolean hasScript();
}
