/*
 * Publishes the custom-metadata plugin's REST API documentation as a Nexus resource bundle. The
 * base class does the serving; this subclass supplies the plugin ID, the description and the class
 * used to locate the documentation archive.
 */
package com.telralix.nexus.index.cm.internal.ui;

import com.telralix.nexus.index.rest.publisher.internal.CustomMetadataPlexusResource;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

/**
 * Documentation resources bundle.
 */
@Component( role = NexusResourceBundle.class, hint = "CustomMetadataDocumentationResourceBundle" )
public class CustomMetadataDocumentationResourceBundle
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
        // CustomMetadataPlexusResource is the class handed to the base class so it can resolve the
        // archive that holds the documentation.
        return getZipFile( CustomMetadataPlexusResource.class );
    }

    @Override
    public String getDescription()
    {
        return "Custom RDF Metadata Plugin API";
    }

}
