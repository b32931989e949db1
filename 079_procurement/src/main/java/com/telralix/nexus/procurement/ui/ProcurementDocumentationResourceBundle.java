/*
 * Registers the procurement plugin's documentation bundle as a single injected component, passing
 * the plugin to the documentation support base class.
 */
package com.telralix.nexus.procurement.ui;

import com.telralix.nexus.procurement.ProcurementPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

/**
 * Procurement documentation bundle.
 */
@Named
@Singleton
public class ProcurementDocumentationResourceBundle
    extends DocumentationBundleSupport
{
  @Inject
  public ProcurementDocumentationResourceBundle(final ProcurementPlugin plugin) {
    super(plugin);
  }
}
