/*
 * Supplies the REST documentation bundle for the CLM plugin, registered as a singleton under the
 * NexusResourceBundle type only. The constructor passes the injected ClmPlugin to the support base
 * class. The description comes from a static message bundle whose default message is "CLM Plugin
 * API".
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.clm.ClmPlugin;
import com.telralix.nexus.pluginkit.support.NexusDocumentationBundleSupport;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.rest.NexusResourceBundle;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named
@Singleton
@Typed(NexusResourceBundle.class)
public class ClmDocumentationBundleImpl
    extends NexusDocumentationBundleSupport
{
    @Inject
    protected ClmDocumentationBundleImpl(final ClmPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getDescription() {
        return messages.description();
    }

    //
    // Messages
    //

    private static final Messages messages = I18N.create(Messages.class);

    private static interface Messages
        extends MessageBundle
    {
        @DefaultMessage("CLM Plugin API")
        String description();
    }
}
