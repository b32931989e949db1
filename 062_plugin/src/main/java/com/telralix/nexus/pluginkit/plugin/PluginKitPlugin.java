/*
 * Identifies the plugin by its group and artifact ids and builds, from one shared id prefix, the
 * string prefixes for configuration placeholders, REST paths and permission names.
 */
package com.telralix.nexus.pluginkit.plugin;

import com.telralix.nexus.pluginkit.support.PluginIdentity;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.inject.EagerSingleton;

/**
 * Our plugin details.
 */
@Named
@EagerSingleton
public class PluginKitPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "pluginkit";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.pluginkit";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-pluginkit-plugin";

  /**
   * Opens a "${" placeholder, and keys are appended to it, e.g.
   * "${pluginkit.loggingEventInspector.level:-TRACE}".
   */
  @NonNls
  public static final String CONFIG_PREFIX = "${" + ID_PREFIX;

  /**
   * Yields "/pluginkit".
   */
  @NonNls
  public static final String REST_PREFIX = "/" + ID_PREFIX;

  /**
   * Yields "nexus:pluginkit:", so permission names append after the trailing colon.
   */
  @NonNls
  public static final String PERMISSION_PREFIX = "nexus:" + ID_PREFIX + ":";

  @Inject
  public PluginKitPlugin() throws Exception {
    // Hands the coordinates to PluginIdentity; the constructor declares Exception, so a failure
    // there propagates out of injection.
    super(GROUP_ID, ARTIFACT_ID);
  }
}
