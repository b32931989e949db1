/*
 * Registers the yum plugin's identity with the host at startup. It passes the group and artifact
 * coordinates below to the base class, and the eager singleton binding makes the container create
 * it without waiting for a lookup.
 */
package com.telralix.nexus.yum;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Yum plugin.
 */
@Named
@EagerSingleton
public class YumPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "yum";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexuspro-yum-plugin";

  @Inject
  public YumPlugin()
    throws Exception
  {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
