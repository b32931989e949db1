/*
 * Registers a single injected UI contributor for the PGP plugin, with all behaviour inherited from
 * UiContributorSupport.
 */
package com.telralix.nexus.pgp.ui;

import com.telralix.nexus.pgp.PgpPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class PGPUiContributor
    extends UiContributorSupport
{
    @Inject
    public PGPUiContributor(final PgpPlugin owner) {
        // Hands the owning plugin to the base class.
        super(owner);
    }
}
