/*
 * Declares the dependency-report plugin's identity to Nexus, handing its Maven group and artifact
 * coordinates to the PluginIdentity base class.
 */
package com.telralix.nexus.plugins.dependencyreport;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Sisu builds this eagerly at container startup, not on first lookup.
 */
@Named
@EagerSingleton
public class DependencyReportPlugin extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "dependency-report";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-dependency-report-plugin";

  @Inject
  public DependencyReportPlugin() throws Exception
  {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
