/*
 * Implements an H2 aggregate that returns the highest version string in a group, comparing values
 * with the generic version scheme rather than as text.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.api.AggregateFunction;
import org.sonatype.aether.util.version.GenericVersionScheme;
import org.sonatype.aether.version.InvalidVersionSpecificationException;
import org.sonatype.aether.version.Version;
import org.sonatype.aether.version.VersionScheme;

/**
 * @see AggregateFunction
 */
public final class MaxVersionFunction
    implements AggregateFunction
{

    private static final VersionScheme SCHEME = new GenericVersionScheme();

    /**
     * The greatest version seen since the last init; it stays null until a parsable value arrives.
     */
    private Version maxVersion;

    public void init( final Connection conn )
        throws SQLException
    {
        maxVersion = null;
    }

    public int getType( final int[] inputTypes )
        throws SQLException
    {
        return Types.VARCHAR;
    }

    public void add( final Object value )
        throws SQLException
    {
        try {
            final Version version = SCHEME.parseVersion( (String) value );
            // Ordering is by version, so for the inputs "1.9", "1.10" and "1.2" the kept value
            // ends as "1.10", where a text comparison would pick "1.9".
            if ( null == maxVersion || maxVersion.compareTo( version ) < 0 ) {
                maxVersion = version;
            }
        }
        catch ( InvalidVersionSpecificationException ignore ) {
            // skip this value
        }
    }

    public Object getResult()
        throws SQLException
    {
        // no valid version seen yet
        if ( null == maxVersion ) {
            return null;
        }
        return maxVersion.toString();
    }

}
