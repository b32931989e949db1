/*
 * Contributes at most one static resource to the Nexus REST layer: a branding image served under
 * the fixed path /images/header_branding.png. getContributedResouces asks getBrandingImageFile for
 * the file. That helper prefers the configured branding.image.path and otherwise falls back to
 * conf/branding.png under the working directory. When no usable file is found it logs a warning
 * and returns null, and the returned list is then empty.
 */
package com.telralix.nexus.branding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Configuration;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.mime.MimeUtil;
import org.sonatype.nexus.plugins.rest.AbstractNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.ExternalStaticResource;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;
import org.sonatype.nexus.plugins.rest.StaticResource;

@Component( role = NexusResourceBundle.class, hint = "branding" )
public class BrandingResourceBundle
    extends AbstractNexusResourceBundle
{

    private Logger logger = LoggerFactory.getLogger( getClass() );

    @Requirement
    private MimeUtil mimeUtil;

    @Requirement
    private ApplicationConfiguration applicationConfiguration;

    /**
     * When the property is not defined, this can still hold the literal placeholder text, which
     * the check below treats the same as an empty value.
     */
    @Configuration( value = "${branding.image.path}" )
    private String brandingImagePath;

    public List<StaticResource> getContributedResouces()
    {
        List<StaticResource> result = new ArrayList<StaticResource>();
        File imageFile = getBrandingImageFile();

        if ( imageFile != null )
        {
            // The MIME type comes from the chosen file, but the served path stays fixed whatever
            // the source file is named.
            result.add( new ExternalStaticResource( imageFile, "/images/header_branding.png",
                    mimeUtil.getMimeType( imageFile ) ) );
        }

        return result;
    }

    private File getBrandingImageFile()
    {
        String warningMessage =
            "When using the nexus-branding-plugin, you must set the property:'branding.image.path' to the absolute path of a PNG image or have a branding image located in '<nexus-work>/conf/branding.png'";

        // Only a configured path is checked for the .png extension; the default conf/branding.png
        // is accepted as soon as it exists.
        if ( StringUtils.isEmpty( brandingImagePath ) || brandingImagePath.contains( "${" ) )
        {
            // If the path is null, empty, or it is still the unevaluated placeholder then
            // attempt to get the default branding.png from the '<nexus-work>/conf' directory
            File defaultBrandingFile = new File( applicationConfiguration.getWorkingDirectory(), "conf/branding.png" );

            if ( defaultBrandingFile.exists() )
            {
                return defaultBrandingFile;
            }

            logger.warn( warningMessage );
            return null;
        }

        // A relative value resolves against the process's current directory, not the working
        // directory used for the default.
        File imageFile = new File( brandingImagePath );

        if ( !imageFile.exists() )
        {
            logger.warn( warningMessage + " File: '" + brandingImagePath + "' does not exist." );
            return null;
        }

        // The comparison is case-insensitive, so "Logo.PNG" passes; only the name is checked,
        // never the file contents.
        if ( !imageFile.getName().toLowerCase().endsWith( ".png" ) )
        {
            logger.warn( warningMessage + " File: '" + brandingImagePath + "' is not a PNG." );
            return null;
        }

        return imageFile;
    }
}
