/*
 * Identifies the plugin to Nexus by its group and artifact IDs and holds shared prefixes that
 * other components use to build configuration keys, event and messaging names, REST paths and
 * permission strings; as an eager singleton it is created at container startup.
 */
package com.telralix.nexus.plugins.smartproxy;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Smart-Proxy nexus-plugin.
 *
 */
@Named
@EagerSingleton
public class SmartProxyPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "smartproxy";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-smartproxy-plugin";

  /**
   * Opens a property placeholder: appending ".fileSink.dateFormat:-X}" yields
   * "${smartproxy.fileSink.dateFormat:-X}", with X as the default.
   */
  @NonNls
  public static final String CONFIG_PREFIX = "${" + ID_PREFIX;

  @NonNls
  public static final String SECURITY_PREFIX = ID_PREFIX + ".security";

  @NonNls
  public static final String MESSAGING_PREFIX = ID_PREFIX + ".messaging";

  @NonNls
  public static final String EVENT_PREFIX = ID_PREFIX + ".event";

  @NonNls
  public static final String REST_PREFIX = "/" + ID_PREFIX;

  @NonNls
  public static final String PERMISSION_PREFIX = "nexus:" + ID_PREFIX + ":";

  @Inject
  public SmartProxyPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
