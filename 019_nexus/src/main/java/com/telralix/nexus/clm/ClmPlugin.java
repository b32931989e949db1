/*
 * Registers this plugin's identity with the repository manager under the group and artifact ids
 * below; the eager-singleton binding creates it when the container starts rather than on first
 * lookup.
 */
package com.telralix.nexus.clm;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Records identity information about this NXRM plugin.
 *
 */
@Named
@EagerSingleton
public class ClmPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-iq-repository-plugin";

  @Inject
  public ClmPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
