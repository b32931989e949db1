/*
 * Contributes this plugin's UI, passing the injected ClmPlugin identity to the support class as
 * the owner of the contribution.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.clm.ClmPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

/**
 * UI contributor Implementation
 *
 */
@Named
@Singleton
public class UiContributorImpl
    extends UiContributorSupport
{
  @Inject
  public UiContributorImpl(ClmPlugin owner) {
    super(owner);
  }
}
