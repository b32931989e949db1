package com.telralix.nexus.plugins.nuget.odata;

import java.sql.PreparedStatement;

/**
 * The gallery's database: prepares statements and gives them back when done.
 */
public interface ODataConnection
{
    PreparedStatement prepare( String sql );

    void close( PreparedStatement stmt );
}
