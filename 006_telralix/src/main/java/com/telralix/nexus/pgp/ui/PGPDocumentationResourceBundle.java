/*
 * Registers a single injected documentation bundle for the PGP plugin, leaving all behaviour to
 * DocumentationBundleSupport.
 */
package com.telralix.nexus.pgp.ui;

import com.telralix.nexus.pgp.PgpPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

@Named
@Singleton
public class PGPDocumentationResourceBundle
    extends DocumentationBundleSupport
{

    @Inject
    public PGPDocumentationResourceBundle(final PgpPlugin plugin) {
        // The base class receives the injected plugin instance to tie the bundle to it.
        super(plugin);
    }
}
