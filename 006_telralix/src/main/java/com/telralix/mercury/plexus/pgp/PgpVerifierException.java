/*
 * Checked exception that wraps I/O, OpenPGP and task failures met while fetching keys or verifying
 * signatures.
 */
package com.telralix.mercury.plexus.pgp;

/**
 * An exception during verification
 */
@SuppressWarnings("serial")
public class PgpVerifierException extends Exception
{
    public PgpVerifierException( String message )
    {
        super( message );
    }

    public PgpVerifierException( Throwable cause )
    {
        super( cause );
    }
}
