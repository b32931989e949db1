/*
 * Stand-in for the older host's plugin API: the privileges and roles a plugin ships, read from
 * /META-INF/<pluginId>-security.xml on the plugin's class path.
 */
package org.sonatype.nexus.plugin.support;

import org.sonatype.nexus.plugin.PluginIdentity;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class StaticSecurityResourceSupport
    extends AbstractStaticSecurityResource
{
  private final PluginIdentity owner;

  protected StaticSecurityResourceSupport(final PluginIdentity owner) {
    this.owner = checkNotNull(owner);
  }

  @Override
  protected String getResourcePath() {
    return "/META-INF/" + owner.getId() + "-security.xml";
  }
}
