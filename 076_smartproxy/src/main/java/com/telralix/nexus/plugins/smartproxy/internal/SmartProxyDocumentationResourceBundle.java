/*
 * Supplies the plugin's documentation bundle to the base support class and returns its description
 * from an I18N message bundle. The bundle falls back to the default message when no localized text
 * exists.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import com.telralix.nexus.plugins.smartproxy.SmartProxyPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Smart Proxy Plugin Documentation {@link ResourceBundle}.
 *
 */
@Named
@Singleton
public class SmartProxyDocumentationResourceBundle
    extends DocumentationBundleSupport
{
  /**
   * The message proxy is created once and shared by every instance, because it is static.
   */
  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  public SmartProxyDocumentationResourceBundle(final SmartProxyPlugin plugin) {
    super(plugin);
  }

  @Override
  public String getDescription() {
    return messages.description();
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy Plugin API")
    String description();
  }
}
