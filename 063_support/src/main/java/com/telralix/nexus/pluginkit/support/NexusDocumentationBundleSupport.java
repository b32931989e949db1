package com.telralix.nexus.pluginkit.support;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;

/**
 * Publishes a plugin's REST API documentation under the plugin's id; subclasses describe it.
 */
public abstract class NexusDocumentationBundleSupport
    extends AbstractDocumentationNexusResourceBundle
{
    private final PluginIdentity owner;

    protected NexusDocumentationBundleSupport(final PluginIdentity plugin) {
        this.owner = Preconditions.checkNotNull(plugin);
    }

    @Override
    public String getPluginId() {
        return owner.getId();
    }
}
