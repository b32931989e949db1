/*
 * Identifies the plugin to the Nexus plugin framework by its Maven group and artifact ids, created
 * eagerly at startup, and publishes string constants built from one shared id.
 */
package com.telralix.nexus.index.cm;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Specifies the identity of the custom metadata plugin.
 */
@Named
@EagerSingleton
public class CustomMetadataPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "custom-metadata";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-custom-metadata-plugin";

  /**
   * Concatenation yields "${custom-metadata", the opening of a placeholder, while REST_PREFIX
   * likewise yields "/custom-metadata".
   */
  @NonNls
  public static final String CONFIG_PREFIX = "${" + ID_PREFIX;

  @NonNls
  public static final String REST_PREFIX = "/" + ID_PREFIX;

  @Inject
  public CustomMetadataPlugin()
      throws Exception
  {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
