/*
 * Keeps one NuGet API key per primary principal in an H2 PRINCIPALS table reached through
 * ODataConnection. start creates the table and must run before the other methods, each of which
 * prepares one statement, runs it and closes it in a finally block. createApiKey makes and stores
 * a random key, getApiKey and getPrincipals look it up in either direction, and purgeApiKeys
 * removes the rows of users who no longer exist by way of deleteApiKey.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.base.Charsets;
import com.telralix.nexus.plugins.nuget.security.NugetApiKeyStore;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Startable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.StartingException;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.security.usermanagement.UserNotFoundException;

/**
 * API-Key chain.
 * 
 */
@Singleton
@Named( "odata" )
final class ODataNugetApiKeys
    implements NugetApiKeyStore, Startable
{

    private static final String TABLE = "PRINCIPALS";

    // String ID, String APIKEY, Object PRINCIPALS

    private static final String TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
        + TABLE
        + " (ID VARCHAR NOT NULL, PRINCIPALS OTHER NOT NULL, APIKEY VARCHAR NOT NULL, PRIMARY KEY (ID));";

    /**
     * MERGE on the primary key ID overwrites an existing row, so a new key replaces the old one;
     * values bind in the table's column order ID, PRINCIPALS, APIKEY.
     */
    private static final String SET_PRINCIPALS = "MERGE INTO " + TABLE + " VALUES (?,?,?)";

    private static final String GET_PRINCIPALS = "SELECT PRINCIPALS FROM " + TABLE + " WHERE APIKEY=?";

    private static final String GET_APIKEY = "SELECT APIKEY FROM " + TABLE + " WHERE ID=?";

    private static final String DELETE_PRINCIPALS = "DELETE FROM " + TABLE + " WHERE ID=?";

    private static final String GET_ALL_PRINCIPALS = "SELECT PRINCIPALS FROM " + TABLE;

    private final ODataConnection conn;

    private final Random random = new SecureRandom();

    private final UserPrincipalsHelper principalsHelper;

    @Inject
    ODataNugetApiKeys( final ODataConnection conn, final UserPrincipalsHelper principalsHelper )
    {
        this.conn = conn;
        this.principalsHelper = principalsHelper;
    }

    public void start()
        throws StartingException
    {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepare( TABLE_STATEMENT );
            stmt.executeUpdate();
        }
        catch ( final Exception e ) {
            throw new StartingException( "Problem preparing NuGet API-Keys", e );
        }
        finally {
            conn.close( stmt );
        }
    }

    public void stop()
    {
        // no op
    }

    public char[] createApiKey( final PrincipalCollection principals )
    {
        // A random non-negative integer below 2^128, written in base 32, so keys differ even when
        // made for identical principals.
        final String salt = new BigInteger( 128, random ).toString( 32 );
        final byte[] code = ( "~NuGet~" + principals + salt ).getBytes( Charsets.UTF_8 );

        // A name-based UUID over the prefixed principals and salt; the key is its 36-character
        // hyphenated text form.
        final String apiKey = UUID.nameUUIDFromBytes( code ).toString();

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepare( SET_PRINCIPALS );
            stmt.setString( 1, principals.getPrimaryPrincipal().toString() );
            stmt.setObject( 2, principals );
            stmt.setString( 3, apiKey );
            // The PRINCIPALS column has type OTHER, so the collection is stored as a serialized
            // Java object and read back with getObject.
            stmt.executeUpdate();
        }
        catch ( final Exception e ) {
            throw new IllegalStateException( "Problem storing NuGet API-Key", e );
        }
        finally {
            conn.close( stmt );
        }

        return apiKey.toCharArray();
    }

    /**
     * Looks up the key by the primary principal's string; it returns null when no row matches or
     * any step fails, including a missing primary principal.
     */
    public char[] getApiKey( final PrincipalCollection principals )
    {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepare( GET_APIKEY );
            stmt.setString( 1, principals.getPrimaryPrincipal().toString() );

            final ResultSet results = stmt.executeQuery();
            if ( results.next() ) {
                return results.getString( 1 ).toCharArray();
            }

            return null;
        }
        catch ( final Exception ignore ) {
            return null;
        }
        finally {
            conn.close( stmt );
        }
    }

    /**
     * A reverse lookup by key text that returns the stored principal collection, or null for an
     * unknown key or any failure.
     */
    public PrincipalCollection getPrincipals( final char[] apiKey )
    {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepare( GET_PRINCIPALS );
            stmt.setString( 1, new String( apiKey ) );

            final ResultSet results = stmt.executeQuery();
            if ( results.next() ) {
                return (PrincipalCollection) results.getObject( 1 );
            }

            return null;
        }
        catch ( final Exception ignore ) {
            return null;
        }
        finally {
            conn.close( stmt );
        }
    }

    /**
     * Deletes the row for the primary principal; an absent row leaves the table unchanged, and
     * database failures become an IllegalStateException.
     */
    public void deleteApiKey( final PrincipalCollection principals )
    {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepare( DELETE_PRINCIPALS );
            stmt.setString( 1, principals.getPrimaryPrincipal().toString() );
            stmt.executeUpdate();
        }
        catch ( final Exception e ) {
            throw new IllegalStateException( "Problem deleting NuGet API-Key", e );
        }
        finally {
            conn.close( stmt );
        }
    }

    public void purgeApiKeys()
    {
        final List<PrincipalCollection> principalsToRemove = new ArrayList<PrincipalCollection>();
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepare( GET_ALL_PRINCIPALS );
            final ResultSet results = stmt.executeQuery();
            // A key is marked for removal only when the user lookup reports the user missing.
            while ( results.next() ) {
                final PrincipalCollection principals = (PrincipalCollection) results.getObject( 1 );
                try {
                    principalsHelper.getUserStatus( principals );
                }
                catch ( final UserNotFoundException ignore ) {
                    principalsToRemove.add( principals );
                }
            }
        }
        catch ( final Exception ignore ) {
        }
        finally {
            conn.close( stmt );
        }

        // Deletion runs only after the query statement is closed, so no row is removed while the
        // result set is still being read; if the scan fails midway, the rows collected so far are
        // still deleted.
        for ( final PrincipalCollection p : principalsToRemove ) {
            deleteApiKey( p );
        }
    }

}
