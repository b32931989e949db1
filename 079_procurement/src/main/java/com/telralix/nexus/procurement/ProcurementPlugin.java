/*
 * Registers the procurement plugin's identity with the container as an eagerly created singleton,
 * passing the fixed group and artifact coordinates to PluginIdentity.
 */
package com.telralix.nexus.procurement;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Plexus components bootstrap.
 */
@Named
@EagerSingleton
public class ProcurementPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "procurement";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-procurement-plugin";

  @Inject
  public ProcurementPlugin() throws Exception {
    // Identity comes from GROUP_ID and ARTIFACT_ID only; ID_PREFIX is not passed here.
    super(GROUP_ID, ARTIFACT_ID);
  }
}
