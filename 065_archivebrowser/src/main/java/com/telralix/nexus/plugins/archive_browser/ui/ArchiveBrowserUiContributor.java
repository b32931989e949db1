/*
 * Contributes the archive browser's user interface as a singleton; UiContributorSupport does the
 * work, given the plugin injected through the constructor as owner.
 */
package com.telralix.nexus.plugins.archive_browser.ui;

import com.telralix.nexus.plugins.archive_browser.ArchiveBrowserPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class ArchiveBrowserUiContributor
    extends UiContributorSupport
{
    @Inject
    public ArchiveBrowserUiContributor( final ArchiveBrowserPlugin owner )
    {
        super( owner );
    }
}
