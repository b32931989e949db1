/*
 * Identifies the plugin to Nexus by its Maven group and artifact ids. As an eager singleton, it is
 * instantiated at startup rather than on first lookup.
 */
package com.telralix.nexus.migrationagent;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Upgrade: Agent Plugin.
 */
@SuppressWarnings("UnusedDeclaration")
@Named
@EagerSingleton
public class MigrationAgentPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "migrationagent";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-migrationagent-plugin";

  @Inject
  public MigrationAgentPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
