package com.telralix.nexus.pluginkit.support;

import com.google.common.base.Preconditions;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;

/**
 * The privileges and roles a plugin ships, read from
 * /META-INF/&lt;pluginId&gt;-security.xml on the plugin's classpath.
 */
public abstract class StaticSecurityResourceSupport
    extends AbstractStaticSecurityResource
{
    private final PluginIdentity owner;

    protected StaticSecurityResourceSupport(final PluginIdentity plugin) {
        this.owner = Preconditions.checkNotNull(plugin);
    }

    @Override
    protected String getResourcePath() {
        return "/META-INF/" + owner.getId() + "-security.xml";
    }
}
