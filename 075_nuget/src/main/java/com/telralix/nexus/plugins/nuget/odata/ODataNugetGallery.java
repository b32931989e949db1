/*
 * Stores NuGet package metadata in a single SQL table (H2-style dialect) and answers NuGet OData
 * requests from it as Atom XML feeds, single entries, row maps, locations and counts, scoped to a
 * set of repositories. Every statement goes through an ODataOptimizer wrapper, which strips the
 * version-ranking join when the SQL never reads its columns. The repository set is flattened by
 * membership() into one colon-delimited string and bound as parameter ?1, which the IS_MEMBER
 * snippet matches against each row. start() must run first to create the table, aggregate and
 * indexes. The cached result column names are shared by all later queries.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.plugins.nuget.NugetGallery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.Startable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.StartingException;
import org.odata4j.producer.InlineCount;
import org.odata4j.producer.resources.OptionsQueryParser;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link NugetGallery} implementation that queries a JDBC-compliant database using the OData protocol.
 */
@Singleton
@Named("odata")
public final class ODataNugetGallery
    implements NugetGallery, Startable
{
    /**
     * Column aliases for artificial columns used to express some NuGet OData attributes.
     */
    public static final Map<String, String> COLUMN_ALIASES = ImmutableMap.of(//
        "ISABSOLUTELATESTVERSION", "(P.VERSION=L.AV)", //
        "ISLATESTVERSION", "(P.VERSION=L.V)");

    /**
     * Shared by every statement and by the optimizer's replacement text. The schema's primary key
     * is (REPOSITORYID, LOCATION), so the same package file may appear once per repository. ID and
     * VERSION are case-insensitive, so lookups by id and version ignore case.
     */
    private static final String TABLE = "PACKAGES";

    // JDBC schema used to store NuGet package details
    private static final String TABLE_STATEMENT = //
        "CREATE TABLE IF NOT EXISTS " + TABLE + " (" //
            + "REPOSITORYID                VARCHAR NOT NULL," //
            + "LOCATION                    VARCHAR NOT NULL," //
            + "ID               VARCHAR_IGNORECASE NOT NULL," //
            + "VERSION          VARCHAR_IGNORECASE NOT NULL," //
            + "AUTHORS                   VARCHAR_IGNORECASE," //
            + "COPYRIGHT                 VARCHAR_IGNORECASE," //
            + "CREATED                    DATETIME NOT NULL," //
            + "DEPENDENCIES              VARCHAR_IGNORECASE," //
            + "DESCRIPTION               VARCHAR_IGNORECASE," //
            + "DOWNLOADCOUNT                  INT4 NOT NULL," //
            + "GALLERYDETAILSURL         VARCHAR_IGNORECASE," //
            + "ICONURL                   VARCHAR_IGNORECASE," //
            + "ISPRERELEASE                   BOOL NOT NULL," //
            + "LASTUPDATED                DATETIME NOT NULL," //
            + "PUBLISHED                  DATETIME NOT NULL," //
            + "LANGUAGE                  VARCHAR_IGNORECASE," //
            + "LICENSEURL                VARCHAR_IGNORECASE," //
            + "PACKAGEHASH               VARCHAR_IGNORECASE," //
            + "PACKAGEHASHALGORITHM      VARCHAR_IGNORECASE," //
            + "PACKAGESIZE                    INT8 NOT NULL," //
            + "PROJECTURL                VARCHAR_IGNORECASE," //
            + "REPORTABUSEURL            VARCHAR_IGNORECASE," //
            + "RELEASENOTES              VARCHAR_IGNORECASE," //
            + "REQUIRELICENSEACCEPTANCE       BOOL NOT NULL," //
            + "SUMMARY                   VARCHAR_IGNORECASE," //
            + "TAGS                      VARCHAR_IGNORECASE," //
            + "TITLE                     VARCHAR_IGNORECASE," //
            + "VERSIONDOWNLOADCOUNT           INT4 NOT NULL," //
            + "PRIMARY KEY (REPOSITORYID,LOCATION)" //
            + " );" //
            + "CREATE AGGREGATE IF NOT EXISTS MAX_VERSION FOR \"" + MaxVersionFunction.class.getName() + "\";" //
            + "CREATE INDEX IF NOT EXISTS BY_COORDS ON " + TABLE + " (ID,VERSION);" //
            + "CREATE INDEX IF NOT EXISTS BY_POPULARITY ON " + TABLE + " (DOWNLOADCOUNT DESC,ID);" //
            + "CREATE INDEX IF NOT EXISTS BY_TIME ON " + TABLE + " (LASTUPDATED DESC,ID);";

    // Update package details - caller must supply values for all columns
    private static final String UPDATE_PACKAGE = //
        "MERGE INTO " + TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // SQL snippet that determines if a package belongs to a repository
    private static final String IS_MEMBER = //
        " LOCATE(CONCAT(CONCAT(':',REPOSITORYID),':'),?1) ";

    // SQL snippets used to optimize the main SELECT_MEMBERS query
    private static final String ISABSOLUTELATESTVERSION = //
        ",MAX_VERSION(VERSION) AS AV";
    /**
     * Prerelease rows feed an empty string into MAX_VERSION through CASEWHEN, so V is chosen only
     * from stable versions while AV above ranks all versions. JOIN_VERSIONS and ALL_MEMBERS both
     * use the numbered parameter ?1, so one setString(1, ...) call scopes both the inner grouping
     * and the outer rows to the same repositories.
     */
    private static final String ISLATESTVERSION = //
        ",MAX_VERSION(CASEWHEN(ISPRERELEASE,'',VERSION)) AS V";

    // SQL snippet that joins each package with the latest/absolute-latest versions of its id
    private static final String JOIN_VERSIONS = //
        "(SELECT ID" + ISABSOLUTELATESTVERSION + ISLATESTVERSION + " FROM " + TABLE + //
            " WHERE" + IS_MEMBER + "GROUP BY ID) AS L" + //
            " INNER JOIN " + TABLE + " AS P ON L.ID=P.ID";

    // SQL snippet for restricting all queries to the supplied repositories
    private static final String ALL_MEMBERS = //
        JOIN_VERSIONS + " WHERE" + IS_MEMBER;

    // Query to run when counting all member packages
    private static final String COUNT_MEMBERS = //
        "SELECT COUNT(P.*) FROM " + ALL_MEMBERS;

    // Main query for selecting packages - caller can add conditions, ordering, paging, etc.
    private static final String SELECT_MEMBERS = //
        "SELECT P.*,(P.VERSION=L.AV) AS ISABSOLUTELATESTVERSION,(P.VERSION=L.V) AS ISLATESTVERSION FROM " + ALL_MEMBERS;

    // Query to run when selecting a specific member package
    private static final String ENTRY_MEMBER = //
        SELECT_MEMBERS + "AND P.ID=?2 AND P.VERSION=?3";

    // Query to run when locating a specific member package
    private static final String LOCATE_MEMBER = //
        "SELECT LOCATION FROM " + TABLE + " WHERE" + IS_MEMBER + "AND ID=?2 AND VERSION=?3";

    // Query to run when identifying a specific package by location
    private static final String IDENTIFY_PACKAGE = //
        "SELECT ID,VERSION FROM " + TABLE + " WHERE LOCATION=? LIMIT 1";

    // SQL snippets used when all packages in a single repository are selected
    private static final String FROM_REPO = " FROM " + TABLE + " WHERE REPOSITORYID=? ";

    // Query to run when deleting a specific package
    private static final String DELETE_PACKAGE = //
        "DELETE" + FROM_REPO + "AND LOCATION=?";

    // Query to run when finding latest update time
    private static final String LATEST_UPDATE = //
        "SELECT LASTUPDATED" + FROM_REPO + "ORDER BY 1 DESC LIMIT 1";

    // Query to run when dropping all repository packages
    private static final String DROP_REPOSITORY = //
        "DELETE" + FROM_REPO;

    // XML namespace definitions to include in templates
    public static final String WITH_NAMESPACES = //
        " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"" //
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"" //
            + " xmlns=\"http://www.w3.org/2005/Atom\"";

    // Blank namespace definition
    public static final String NO_NAMESPACES = "";

    // ------------------------------------------------------------------------

    // Non-static members

    // ------------------------------------------------------------------------

    private final Logger log = LoggerFactory.getLogger( getClass() );

    /**
     * Always the ODataOptimizer wrapper, never the injected connection itself, so every prepare()
     * passes through SQL rewriting.
     */
    private final ODataConnection conn;

    /**
     * Null until the first OData query runs; after that it is handed to every new ODataResults so
     * column names are not looked up again.
     */
    private String[] columnNames;

    // ------------------------------------------------------------------------

    // Constructors

    // ------------------------------------------------------------------------

    @Inject
    ODataNugetGallery( final ODataConnection conn )
    {
        // Wrapping here means callers of this class need no knowledge of the optimization.
        this.conn = new ODataOptimizer( conn );
    }

    // ------------------------------------------------------------------------

    // Implementation methods

    // ------------------------------------------------------------------------

    public void start()
        throws StartingException
    {
        PreparedStatement stmt = null;
        try
        {
            // All DDL statements travel in one string and run with a single executeUpdate. Each
            // uses IF NOT EXISTS, so restarting against an existing database leaves data intact.
            // Any failure aborts startup via StartingException.
            stmt = conn.prepare( TABLE_STATEMENT );
            stmt.executeUpdate();
        }
        catch ( final Exception e )
        {
            throw new StartingException( "Problem preparing NuGet Gallery", e );
        }
        finally
        {
            conn.close( stmt );
        }
    }

    public void stop()
    {
        // nothing to do
    }

    /**
     * Returns the number of rows the same query would yield on one page. The raw match count comes
     * from executeCount and is then reduced by $skip and capped by $top, as OData counts apply
     * paging.
     */
    public int count( final Iterable<String> repositoryIds, final String query )
    {
        log.debug( "Count: {}", query ); // $NON-NLS-1$

        final Form form = new Form( query );

        int count = executeCount( repositoryIds, form );

        // adjust counts to respect optional $skip and $top options
        final Integer skip = OptionsQueryParser.parseSkip( form.getFirstValue( "$skip", true ) );
        // Example: 250 matches with $skip=200 leaves 50, and $skip=300 leaves 0, not -50. The
        // count >= 0 guard keeps the -1 error result from executeCount unchanged.
        if ( null != skip && skip >= 0 && count >= 0 )
        {
            count = Math.max( 0, count - skip );
        }
        // With $top=10 the 50 above becomes 10. A -1 error count stays -1, because min keeps the
        // smaller value.
        final Integer top = OptionsQueryParser.parseTop( form.getFirstValue( "$top", true ) );
        if ( null != top && top >= 0 )
        {
            count = Math.min( count, top );
        }
        return count;
    }

    /**
     * Runs the count query with the form's OData options applied by ODataUtils.query and returns
     * the first column of the first row. It returns 0 if no row comes back, and -1 if the SQL
     * fails.
     */
    private int executeCount( final Iterable<String> repositoryIds, final Form form )
    {
        PreparedStatement stmt = null;
        try
        {
            int count = 0;

            // No ISLATESTVERSION or ISABSOLUTELATESTVERSION text appears unless the form's options
            // add it. When it is absent, the optimizer replaces the version join with the plain
            // table.
            stmt = conn.prepare( ODataUtils.query( COUNT_MEMBERS, form ) );
            stmt.setString( 1, membership( repositoryIds ) );
            // JDBC timeouts are in seconds; the same limit is used for feed queries.
            stmt.setQueryTimeout( 180 );

            final ResultSet results = stmt.executeQuery();
            if ( results.next() )
            {
                count = results.getInt( 1 );
            }
            return count;
        }
        catch ( final SQLException e )
        {
            log.warn( "Problem counting NuGet packages: " + form.getQueryString( CharacterSet.UTF_8 ) + " in: "
                + repositoryIds, e ); // $NON-NLS-1$
            // -1 is the failure sentinel that count() and inlineCount() pass through unchanged.
            return -1;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Builds the Atom feed text as follows. First comes the interpolated header, then an optional
     * inline count, then one interpolated entry per row, up to ODataUtils.PAGE_SIZE. The closing
     * </feed> is always appended, even when the query fails, so callers still receive a
     * well-formed but possibly empty feed.
     */
    public String feed( final Iterable<String> repositoryIds, final String base, final String name, final String query )
    {
        log.debug( "Select: {}", query ); // $NON-NLS-1$

        // The same extra map seeds both the header template and every row, so each entry sees
        // BASEURI, ENDPOINT and LASTUPDATED. NAMESPACES is blank here because entries sit inside
        // the feed element. entry() instead passes WITH_NAMESPACES for a standalone element.
        final Map<String, String> extra =
            ImmutableMap.of( "BASEURI", base, "ENDPOINT", name, "LASTUPDATED",
                ODataUtils.datetime( System.currentTimeMillis() ), "NAMESPACES", NO_NAMESPACES );

        final StringBuilder xml = new StringBuilder();
        xml.append( ODataTemplates.interpolate( ODataTemplates.NUGET_FEED, extra ) );

        final Form form = new Form( query );

        int inlineCount;
        // The inline count element is written only for $inlinecount=allpages with a successful
        // count. Any -1 result, whether from no option or from an error, omits it.
        if ( ( inlineCount = inlineCount( repositoryIds, form ) ) != -1 )
        {
            xml.append( ODataTemplates.interpolate( ODataTemplates.NUGET_INLINECOUNT, //
                ImmutableMap.of( "COUNT", String.valueOf( inlineCount ) ) ) );
        }

        PreparedStatement stmt = null;
        try
        {
            // SELECT_MEMBERS always contains both version expressions, so the optimizer never
            // strips the join for feeds.
            stmt = conn.prepare( ODataUtils.query( SELECT_MEMBERS, form ) );
            stmt.setString( 1, membership( repositoryIds ) );
            stmt.setQueryTimeout( 180 );

            final ODataResults itr = executeODataQuery( stmt, extra );

            // cap each page at 100 entries
            int n = 1;
            while ( itr.hasNext() )
            {
                final Map<String, ?> data = itr.next();
                xml.append( ODataTemplates.interpolate( ODataTemplates.NUGET_ENTRY, data ) );

                // check if the page is full
                if ( n == ODataUtils.PAGE_SIZE )
                {
                    // add 'next' link for the next page
                    xml.append( "  <link rel=\"next\" href=\"" ).append( base ).append( '/' ).append( name );
                    // The link is built from the current query options plus the last row written.
                    // ODataUtils.skipLink decides how the next page continues.
                    xml.append( '?' ).append( ODataUtils.skipLink( form, data ) ).append( "\"/>\n" );
                    // Stops once the PAGE_SIZE-th row is written, so any remaining rows are
                    // reached only through the next link.
                    break;
                }
                n++;
            }
        }
        catch ( final SQLException e )
        {
            // The error is only logged; the partial XML built so far still gets its closing tag
            // below.
            log.warn( "Problem querying NuGet packages: " + query + " in: " + repositoryIds, e ); // $NON-NLS-1$
        }
        finally
        {
            conn.close( stmt );
        }

        return xml.append( "</feed>" ).toString(); //$NON-NLS-1$
    }

    /**
     * Maps the $inlinecount option to a count. ALLPAGES runs the count query, while NONE, a
     * missing option, or any other value gives -1, meaning no inline count.
     */
    private int inlineCount( final Iterable<String> repositoryIds, final Form form )
    {
        log.debug( "InlineCount: {}", form.getQueryString( CharacterSet.UTF_8 ) ); // $NON-NLS-1$

        final InlineCount inlinecount = OptionsQueryParser.parseInlineCount( form.getFirstValue( "$inlinecount" ) );
        if ( inlinecount != null )
        {
            switch ( inlinecount )
            {
                case ALLPAGES:
                    // Uses executeCount directly, not count(), so $skip and $top do not reduce the
                    // inline figure.
                    return executeCount( repositoryIds, form );
                case NONE:
                    return -1;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Renders the single package with this id and version in the given repositories as a
     * standalone Atom entry. It returns null when no row matches or any error occurs. If several
     * repositories hold the package, only the first row returned is used.
     */
    public String entry( final Iterable<String> repositoryIds, final String base, final String id, final String version )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( ENTRY_MEMBER );
            stmt.setString( 1, membership( repositoryIds ) );
            stmt.setString( 2, id );
            stmt.setString( 3, version );

            // No ENDPOINT or LASTUPDATED is supplied here, unlike feed().
            final ODataResults itr = executeODataQuery( stmt, ImmutableMap.of("BASEURI", base, //
                "NAMESPACES", WITH_NAMESPACES ) );

            if ( !itr.hasNext() )
            {
                return null;
            }

            return ODataTemplates.interpolate( ODataTemplates.NUGET_ENTRY, itr.next() );
        }
        catch ( final Exception e )
        {
            log.warn( "Problem selecting NuGet package: " + id + "@" + version + " in: " + repositoryIds, e ); // $NON-NLS-1$
            return null;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * The gallery row of the package with the given id and version in the repositories, by upper-case
     * column name (with ISLATESTVERSION and ISABSOLUTELATESTVERSION); {@code null} when there is none.
     */
    public Map<String, Object> entryMap( final Iterable<String> repositoryIds, final String id, final String version )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( ENTRY_MEMBER );
            stmt.setString( 1, membership( repositoryIds ) );
            stmt.setString( 2, id );
            stmt.setString( 3, version );

            // A null extra map means the row carries only database columns, with no template
            // values mixed in.
            final ODataResults itr = executeODataQuery( stmt, null );

            // The row is copied into a new HashMap, so the caller gets a map it can change
            // independently of the results iterator.
            return itr.hasNext() ? new HashMap<String, Object>( itr.next() ) : null;
        }
        catch ( final Exception e )
        {
            log.warn( "Problem selecting NuGet package: " + id + "@" + version + " in: " + repositoryIds, e ); // $NON-NLS-1$
            return null;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Returns the stored LOCATION of the id and version within the repositories. LOCATE_MEMBER has
     * no ORDER BY, so when several repositories match, which location comes back is left to the
     * database.
     */
    public String locate( final Iterable<String> repositoryIds, final String id, final String version )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( LOCATE_MEMBER );
            stmt.setString( 1, membership( repositoryIds ) );
            stmt.setString( 2, id );
            stmt.setString( 3, version );

            final ResultSet results = stmt.executeQuery();
            if ( !results.next() )
            {
                return null;
            }

            // Null is returned for both "not found" and "query failed", so callers cannot tell
            // them apart.
            return results.getString( 1 );
        }
        catch ( final Exception e )
        {
            log.warn( "Problem locating NuGet package: " + id + "@" + version + " in: " + repositoryIds, e ); // $NON-NLS-1$
            return null;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Reverse lookup from location to {id, version}. LIMIT 1 is needed because the same location
     * can be stored under several repository ids, and any of those rows gives the answer.
     */
    public String[] identify( final String location )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( IDENTIFY_PACKAGE );
            stmt.setString( 1, location );

            final ResultSet results = stmt.executeQuery();
            if ( !results.next() )
            {
                return null;
            }

            return new String[] { results.getString( 1 ), results.getString( 2 ) };
        }
        catch ( final Exception e )
        {
            log.warn( "Problem identifying NuGet package: " + location, e ); // $NON-NLS-1$
            return null;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Inserts or replaces the row keyed by (repositoryId, LOCATION). Values are bound in exactly
     * the table's column order, because the MERGE lists no column names. Returns false on any
     * failure, including a missing or malformed number, which makes parseInt/parseLong throw.
     */
    public boolean put( final String repositoryId, final Map<String, String> data )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( UPDATE_PACKAGE );

            int index = 0;
            // One Timestamp object is reset with setTime before each of the three date binds. The
            // dates are parsed by ODataUtils.datetime.
            final Timestamp stamp = new Timestamp( 0 );
            stmt.setString( ++index, repositoryId );
            stmt.setString( ++index, data.get( "LOCATION" ) );
            stmt.setString( ++index, data.get( "ID" ) );
            stmt.setString( ++index, data.get( "VERSION" ) );
            stmt.setString( ++index, data.get( "AUTHORS" ) );
            stmt.setString( ++index, data.get( "COPYRIGHT" ) );
            stamp.setTime( ODataUtils.datetime( data.get( "CREATED" ) ) );
            stmt.setTimestamp( ++index, stamp );
            stmt.setString( ++index, data.get( "DEPENDENCIES" ) );
            stmt.setString( ++index, data.get( "DESCRIPTION" ) );
            // DOWNLOADCOUNT, PACKAGESIZE and VERSIONDOWNLOADCOUNT are NOT NULL numbers. A missing
            // key reaches the parse methods as null, which throws and is caught below as a failed
            // put.
            stmt.setInt( ++index, Integer.parseInt( data.get( "DOWNLOADCOUNT" ) ) );
            stmt.setString( ++index, data.get( "GALLERYDETAILSURL" ) );
            stmt.setString( ++index, data.get( "ICONURL" ) );
            // Boolean.parseBoolean yields false for null or any text other than "true" in any
            // case, so absent flags store false.
            stmt.setBoolean( ++index, Boolean.parseBoolean( data.get( "ISPRERELEASE" ) ) );
            stamp.setTime( ODataUtils.datetime( data.get( "LASTUPDATED" ) ) );
            stmt.setTimestamp( ++index, stamp );
            stamp.setTime( ODataUtils.datetime( data.get( "PUBLISHED" ) ) );
            stmt.setTimestamp( ++index, stamp );
            stmt.setString( ++index, data.get( "LANGUAGE" ) );
            stmt.setString( ++index, data.get( "LICENSEURL" ) );
            stmt.setString( ++index, data.get( "PACKAGEHASH" ) );
            stmt.setString( ++index, data.get( "PACKAGEHASHALGORITHM" ) );
            stmt.setLong( ++index, Long.parseLong( data.get( "PACKAGESIZE" ) ) );
            stmt.setString( ++index, data.get( "PROJECTURL" ) );
            stmt.setString( ++index, data.get( "REPORTABUSEURL" ) );
            stmt.setString( ++index, data.get( "RELEASENOTES" ) );
            stmt.setBoolean( ++index, Boolean.parseBoolean( data.get( "REQUIRELICENSEACCEPTANCE" ) ) );
            stmt.setString( ++index, data.get( "SUMMARY" ) );
            stmt.setString( ++index, data.get( "TAGS" ) );
            stmt.setString( ++index, data.get( "TITLE" ) );
            stmt.setInt( ++index, Integer.parseInt( data.get( "VERSIONDOWNLOADCOUNT" ) ) );

            // A MERGE touches exactly one row whether it inserts or updates, so 1 means success
            // either way.
            return stmt.executeUpdate() == 1;
        }
        catch ( final Exception e )
        {
            log.warn( "Problem updating NuGet package in: " + repositoryId, e ); // $NON-NLS-1$
            return false;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Removes the row for this location in one repository only; copies held under other repository
     * ids stay.
     */
    public boolean delete( final String repositoryId, final String location )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( DELETE_PACKAGE );
            stmt.setString( 1, repositoryId );
            stmt.setString( 2, location );

            // Returns false both when nothing matched and when the delete failed.
            return stmt.executeUpdate() > 0;
        }
        catch ( final Exception e )
        {
            log.warn( "Problem deleting NuGet package: " + location + " from: " + repositoryId, e ); // $NON-NLS-1$
            return false;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Returns the newest LASTUPDATED in the repository as epoch milliseconds. It returns 0 for an
     * empty repository or on error; ORDER BY 1 DESC sorts on that first selected column.
     */
    public long latestUpdate( final String repositoryId )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( LATEST_UPDATE );
            stmt.setString( 1, repositoryId );

            final ResultSet results = stmt.executeQuery();
            if ( !results.next() )
            {
                return 0L;
            }
            return results.getTimestamp( 1 ).getTime();
        }
        catch ( final Exception e )
        {
            log.warn( "Problem determining last update time for: " + repositoryId, e ); // $NON-NLS-1$
            return 0L;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    /**
     * Deletes every row of the repository and returns how many were removed, or 0 if the delete
     * failed.
     */
    public int drop( final String repositoryId )
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepare( DROP_REPOSITORY );
            stmt.setString( 1, repositoryId );

            return stmt.executeUpdate();
        }
        catch ( final Exception e )
        {
            log.warn( "Problem dropping NuGet repository: " + repositoryId, e ); // $NON-NLS-1$
            return 0;
        }
        finally
        {
            conn.close( stmt );
        }
    }

    // ------------------------------------------------------------------------

    // Helpers

    // ------------------------------------------------------------------------

    private ODataResults executeODataQuery( final PreparedStatement stmt, final Map<String, String> extra )
        throws SQLException
    {
        // All OData row reading goes through here so the column-name cache is filled from the
        // first result set.
        final ODataResults results = new ODataResults( log, columnNames, stmt.executeQuery(), extra );
        if ( null == columnNames )
        {
            columnNames = results.getColumnNames();
        }
        return results;
    }

    /**
     * Encodes the ids as a colon-delimited string. For example, ["a","bc"] gives ":a:bc:".
     * IS_MEMBER searches it for ":"+REPOSITORYID+":", so "b" finds nothing, while "bc" is found.
     * An empty iterable gives ":", which contains no such pattern, so no rows match.
     */
    private static String membership( final Iterable<String> repositoryIds )
    {
        final StringBuilder buf = new StringBuilder();
        for ( final String id : repositoryIds )
        {
            buf.append( ':' ).append( id );
        }
        // The trailing colon lets the last id match with its closing delimiter.
        return buf.append( ':' ).toString();
    }

    // ------------------------------------------------------------------------

    // Utility classes

    // ------------------------------------------------------------------------

    // Optimizes queries where only some columns are needed

    private static final class ODataOptimizer
        implements ODataConnection
    {
        /**
         * The real connection that receives the rewritten SQL.
         */
        private final ODataConnection conn;

        ODataOptimizer( final ODataConnection conn )
        {
            this.conn = conn;
        }

        /**
         * Rewrites SQL according to which version flags it reads. If neither flag is read, the
         * grouped join is replaced by the bare table. If only one is read, the unused MAX_VERSION
         * aggregate is dropped. Replacement is exact text matching, so SQL without these snippets,
         * such as LOCATE_MEMBER, passes through unchanged.
         */
        public PreparedStatement prepare( final String sql )
        {
            String optimizedSQL = sql;

            // These are the same expressions that COLUMN_ALIASES and SELECT_MEMBERS emit. Changing
            // that text in one place without the others would stop or break the optimization.
            final boolean skipAbsoluteVersion = !sql.contains( "(P.VERSION=L.AV)" );
            final boolean skipLatestVersion = !sql.contains( "(P.VERSION=L.V)" );

            if ( skipAbsoluteVersion && skipLatestVersion )
            {
                // For example, COUNT_MEMBERS with no version filter becomes SELECT COUNT(P.*) FROM
                // PACKAGES AS P WHERE plus the IS_MEMBER test. The ?1 parameter that remains there
                // is still bound.
                optimizedSQL = optimizedSQL.replace( JOIN_VERSIONS, TABLE + " AS P" );
            }
            else if ( skipAbsoluteVersion )
            {
                // Only the AV aggregate is removed; the join stays so L.V is still available.
                optimizedSQL = optimizedSQL.replace( ISABSOLUTELATESTVERSION, "" );
            }
            else if ( skipLatestVersion )
            {
                optimizedSQL = optimizedSQL.replace( ISLATESTVERSION, "" );
            }

            return conn.prepare( optimizedSQL );
        }

        /**
         * Closing goes straight to the wrapped connection, so statements are released by the same
         * object that prepared them.
         */
        public void close( final PreparedStatement stmt )
        {
            conn.close( stmt );
        }
    }
}
