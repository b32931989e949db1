/*
 * Registers a singleton documentation bundle for the archive browser plugin;
 * DocumentationBundleSupport supplies the behavior, and this class only passes in the owning
 * plugin.
 */
package com.telralix.nexus.plugins.archive_browser.ui;

import com.telralix.nexus.plugins.archive_browser.ArchiveBrowserPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

@Named
@Singleton
public class ArchiveBrowserDocumentationResourceBundle
    extends DocumentationBundleSupport
{

    @Inject
    public ArchiveBrowserDocumentationResourceBundle( ArchiveBrowserPlugin owner )
    {
        super( owner );
    }
}
