/*
 * Checked exception for failed full or incremental Maven 2 reindexing. Its three constructors
 * mirror Exception's message, message-and-cause and cause-only forms.
 */
package com.telralix.nexus.index.m2;

public class M2ReindexServiceException
    extends Exception
{

    public M2ReindexServiceException( final String message )
    {
        super( message );
    }

    public M2ReindexServiceException( final String message, final Throwable cause )
    {
        super( message, cause );
    }

    public M2ReindexServiceException( final Throwable cause )
    {
        super( cause );
    }

}
