package com.telralix.nexus.staging;

/**
 * No staging profile could be chosen for a deploy.
 */
public class ProfileSelectionException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProfileSelectionException( String message )
    {
        super( message );
    }
}
