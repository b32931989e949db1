/*
 * Registers the plugin's documentation bundle as a singleton that is bound only as
 * NexusResourceBundle. The plugin is handed to the support base class, and the description comes
 * from an I18N message bundle.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.NexusDocumentationBundleSupport;
import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.rest.NexusResourceBundle;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Provides {@link NexusResourceBundle}.
 *
 */
@Named
@Singleton
@Typed(NexusResourceBundle.class)
public class NexusDocumentationBundleImpl
    extends NexusDocumentationBundleSupport
{
  /**
   * Built once from the Messages interface, and shared by every instance. Each description() call
   * returns the bundle's text for that key.
   */
  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  public NexusDocumentationBundleImpl(final UserTokenPlugin plugin) {
    super(plugin);
  }

  @Override
  public String getDescription() {
    return messages.description();
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token Plugin API")
    String description();
  }
}
