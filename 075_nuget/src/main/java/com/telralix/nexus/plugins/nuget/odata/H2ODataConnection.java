package com.telralix.nexus.plugins.nuget.odata;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.Disposable;
import org.h2.util.JdbcUtils;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;

/**
 * {@link ODataConnection} to the embedded H2 database of the NuGet gallery, kept in the "nuget"
 * folder of the working directory; opened on first use.
 */
@Singleton
@Named
final class H2ODataConnection
    implements ODataConnection, Disposable
{
    private final String url;

    private Connection connection;

    @Inject
    H2ODataConnection( final ApplicationConfiguration applicationConfiguration )
    {
        this.url = "jdbc:h2:" + new File( applicationConfiguration.getWorkingDirectory( "nuget" ), "odata" ).getAbsolutePath();
    }

    /**
     * Fails with IllegalStateException when the database can't be opened or the SQL is refused.
     */
    public synchronized PreparedStatement prepare( final String sql )
    {
        try
        {
            if ( null == connection || connection.isClosed() )
            {
                connection = DriverManager.getConnection( url );
            }
            return connection.prepareStatement( sql );
        }
        catch ( final SQLException e )
        {
            throw new IllegalStateException( "Problem preparing: " + sql, e );
        }
    }

    public void close( final PreparedStatement stmt )
    {
        JdbcUtils.closeSilently( stmt );
    }

    public synchronized void dispose()
    {
        JdbcUtils.closeSilently( connection );
        connection = null;
    }
}
