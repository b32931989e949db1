package com.telralix.nexus.staging;

/**
 * The staging configuration, or a repository or template it names, does not allow the requested
 * step.
 */
public class StagingConfigurationException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public StagingConfigurationException( String message )
    {
        super( message );
    }

    public StagingConfigurationException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public StagingConfigurationException( Throwable cause )
    {
        super( cause );
    }
}
