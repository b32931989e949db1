/*
 * Root of the procurement model: a version string, a character encoding and a lazily created list
 * of procured repositories. The writer reads modelEncoding both to encode stream output and to
 * fill the XML declaration.
 */
package com.telralix.nexus.procurement.persist.model.v1_0_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable
{
    private String version;

    private List<CProcuredRepository> procuredRepositories;

    /**
     * Defaults to UTF-8; the stream write uses this name for both the byte encoding and the
     * declaration.
     */
    private String modelEncoding = "UTF-8";

    /**
     * The constructor does not copy MODEL_VERSION into version, so version stays null until set
     * and is then left out of the XML.
     */
    public static final String MODEL_VERSION = "1.0.0";

    public Configuration()
    {
    }

    public void addProcuredRepository( CProcuredRepository procuredRepository )
    {
        getProcuredRepositories().add( procuredRepository );
    }

    public String getModelEncoding()
    {
        return modelEncoding;
    }

    public List<CProcuredRepository> getProcuredRepositories()
    {
        if ( procuredRepositories == null )
        {
            procuredRepositories = new ArrayList<CProcuredRepository>();
        }

        return procuredRepositories;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Matches by equals, which CProcuredRepository does not override, so only the same instance is
     * removed, and only its first occurrence.
     */
    public void removeProcuredRepository( CProcuredRepository procuredRepository )
    {
        getProcuredRepositories().remove( procuredRepository );
    }

    public void setModelEncoding( String modelEncoding )
    {
        this.modelEncoding = modelEncoding;
    }

    public void setProcuredRepositories( List<CProcuredRepository> procuredRepositories )
    {
        this.procuredRepositories = procuredRepositories;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }
}
