/*
 * Stand-in for the host's UI plugin API: a plugin of the web UI, known by its id.
 */
package org.sonatype.nexus.rapture;

public class UiPluginDescriptorSupport
    implements UiPluginDescriptor
{
  private final String pluginId;

  private boolean hasStyle;

  private boolean hasScript = true;

  public UiPluginDescriptorSupport(final String pluginId) {
    this.pluginId = pluginId;
  }

  @Override
  public String getPluginId() {
    return pluginId;
  }

  @Override
  public boolean hasStyle() {
    return hasStyle;
  }

  public void setHasStyle(final boolean hasStyle) {
    this.hasStyle = hasStyle;
  }

  @Override
  public boolean hasScript() {
    return hasScript;
  }

  public void setHasScript(final boolean hasScript) {
    this.hasScript = hasScript;
  }
}
