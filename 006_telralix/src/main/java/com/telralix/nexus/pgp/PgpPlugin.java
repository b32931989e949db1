/*
 * Names this plugin to the host by its group and artifact coordinates. As an eager singleton, it
 * is created when the container starts rather than on first lookup.
 */
package com.telralix.nexus.pgp;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

@Named
@EagerSingleton
public class PgpPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "pgp";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-pgp-plugin";

  @Inject
  public PgpPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);

  }
}
