package com.telralix.nexus.staging;

/**
 * A staging bundle cannot be read: it is no jar, lacks a POM, or holds invalid artifacts.
 */
public class StagingBundleException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public StagingBundleException( String message )
    {
        super( message );
    }

    public StagingBundleException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
