/*
 * Registers the plugin's documentation bundle as a singleton component. It hands the injected
 * plugin to the support parent, which does all the work.
 */
package com.telralix.nexus.rest.templates.settings.ui;

import com.telralix.nexus.rest.templates.settings.M2SettingsTemplatePlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

@Named
@Singleton
public class M2SettingsTemplateDocumentationResourceBundle
    extends DocumentationBundleSupport
{

  @Inject
  public M2SettingsTemplateDocumentationResourceBundle(final M2SettingsTemplatePlugin plugin) {
    super(plugin);
  }

}
