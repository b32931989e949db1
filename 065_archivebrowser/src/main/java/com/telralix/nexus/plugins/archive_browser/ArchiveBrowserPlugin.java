package com.telralix.nexus.plugins.archive_browser;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Archive Browser Plugin; its UI contributor and documentation bundle inject it as their owner.
 */
@Named
@EagerSingleton
public class ArchiveBrowserPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "archive-browser";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-" + ID_PREFIX + "-plugin";

  @Inject
  public ArchiveBrowserPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
