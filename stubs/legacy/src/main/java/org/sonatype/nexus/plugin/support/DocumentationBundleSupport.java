/*
 * Stand-in for the older host's plugin API: base of the bundles publishing a plugin's REST API
 * documentation, under the plugin's id.
 */
package org.sonatype.nexus.plugin.support;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class DocumentationBundleSupport
{
  private final PluginIdentity owner;

  protected DocumentationBundleSupport(final PluginIdentity owner) {
    this.owner = checkNotNull(owner);
  }

  public String getPluginId() {
    return owner.getId();
  }

  /**
   * The title of the documentation; the plugin's id unless a bundle gives its own.
   */
  public String getDescription() {
    return owner.getId();
  }
}
