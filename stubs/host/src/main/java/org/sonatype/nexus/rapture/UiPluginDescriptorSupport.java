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

  private String namespace;

  private String configClassName;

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

  /**
   * The plugin's script namespace (for example "NX.coreui").
   */
  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(final String namespace) {
    this.namespace = namespace;
  }

  /**
   * The class of the plugin's script configuration.
   */
  public String getConfigClassName() {
    return configClassName;
  }

  public void setConfigClassName(final String configClassName) {
    this.configClassName = configClassName;
  }
}
