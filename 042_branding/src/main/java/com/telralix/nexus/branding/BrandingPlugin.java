/*
 * Eagerly created plugin identity built from the group and artifact coordinates below;
 * BrandingUiContributor takes it as the owner of its UI contribution.
 */
package com.telralix.nexus.branding;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Branding Plugin.
 */
@Named
@EagerSingleton
public class BrandingPlugin
    extends PluginIdentity
{
  public static final String ID_PREFIX = "branding";

  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  public static final String ARTIFACT_ID = "nexus-branding-plugin";

  @Inject
  public BrandingPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
