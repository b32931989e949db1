/*
 * Registers the plugin's identity with Nexus by passing its group and artifact ids to
 * PluginIdentity, and @EagerSingleton creates it when the container starts rather than on first
 * lookup.
 */
package com.telralix.nexus.rest.templates.settings;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

@Named
@EagerSingleton
public class M2SettingsTemplatePlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "m2-settings-template";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-m2-settings-template-plugin";

  @Inject
  public M2SettingsTemplatePlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
