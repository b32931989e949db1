package com.telralix.nexus.index.cm.internal.ui;

import com.telralix.nexus.index.cm.CustomMetadataPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

/**
 * Custom RDF Metadata plugin UI contributor.
 *
 * Sets up the mechanism by which the plugin's resources will be contributed.
 */
@Named
@Singleton
public class CustomMetadataUiContributor
        extends UiContributorSupport
{

  @Inject
  public CustomMetadataUiContributor(final CustomMetadataPlugin owner) {
    // The injected plugin becomes the owner whose resources the support class contributes.
    super(owner);
  }

}
