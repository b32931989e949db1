/*
 * Registers the plugin's identity as an eagerly created singleton, passing its group and artifact
 * coordinates to PluginIdentity, and holds prefixes shared by configuration keys and REST paths.
 */
package com.telralix.nexus.clm;

import com.telralix.nexus.pluginkit.support.PluginIdentity;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.inject.EagerSingleton;

@Named
@EagerSingleton
public class ClmPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "clm";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.clm";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-clm-plugin";

  @NonNls
  public static final String CONFIG_PREFIX = "${" + ID_PREFIX;

  /**
   * A char plus a String concatenates, giving "/clm".
   */
  @NonNls
  public static final String REST_PREFIX = '/' + ID_PREFIX;

  @Inject
  public ClmPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
