/*
 * Registers a UI contribution for the smart proxy plugin by passing the plugin to
 * UiContributorSupport as its owner; that superclass supplies all the behaviour.
 */
package com.telralix.nexus.plugins.smartproxy.ui;

import com.telralix.nexus.plugins.smartproxy.SmartProxyPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class SmartProxyUiContributor
    extends UiContributorSupport
{

  @Inject
  public SmartProxyUiContributor(final SmartProxyPlugin owner) {
    super(owner);
  }
}
