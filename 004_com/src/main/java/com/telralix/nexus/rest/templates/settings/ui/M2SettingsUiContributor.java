/*
 * Contributes the plugin's UI to the server as a singleton. It passes the injected plugin to the
 * support parent as the owner.
 */
package com.telralix.nexus.rest.templates.settings.ui;

import com.telralix.nexus.rest.templates.settings.M2SettingsTemplatePlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class M2SettingsUiContributor
    extends UiContributorSupport
{
  @Inject
  public M2SettingsUiContributor(final M2SettingsTemplatePlugin owner) {
    super(owner);
  }
}
