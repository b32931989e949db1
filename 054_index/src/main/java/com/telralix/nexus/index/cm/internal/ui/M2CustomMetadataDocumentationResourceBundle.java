/*
 * Second documentation bundle of the same plugin, this one for the Maven 2 search API. It reports
 * the same plugin ID as the other bundle but resolves its archive from M2SearchFreeForm. Unlike
 * that bundle, it also returns the "m2" URL snippet.
 */
package com.telralix.nexus.index.cm.internal.ui;

import com.telralix.nexus.index.m2.internal.rest.search.M2SearchFreeForm;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

/**
 * Documentation resources bundle.
 */
@Component( role = NexusResourceBundle.class, hint = "M2CustomMetadataDocumentationResourceBundle" )
public class M2CustomMetadataDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{
    @Override
    public String getPluginId()
    {
        return "nexus-custom-metadata-plugin";
    }

    @Override
    protected ZipFile getZipFile()
        throws IOException
    {
        // The sibling bundle uses the REST resource class here; this one uses the Maven 2
        // free-form search class.
        return getZipFile( M2SearchFreeForm.class );
    }

    @Override
    public String getDescription()
    {
        return "Custom RDF Metadata Maven 2 Indexer";
    }

    @Override
    public String getUrlSnippet()
    {
        return "m2";
    }

}
