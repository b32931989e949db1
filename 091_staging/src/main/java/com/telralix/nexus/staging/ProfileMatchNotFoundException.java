package com.telralix.nexus.staging;

/**
 * No staging profile matches the deploy: no profile of its repository type targets its path.
 */
public class ProfileMatchNotFoundException
    extends ProfileSelectionException
{
    private static final long serialVersionUID = 1L;

    public ProfileMatchNotFoundException( String message )
    {
        super( message );
    }
}
