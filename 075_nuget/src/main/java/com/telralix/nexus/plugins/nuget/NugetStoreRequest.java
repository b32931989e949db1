/*
 * A store request is built in one of two ways. From an id and version, toPath turns them into the
 * stored path. From a path, parse splits it back into id and version, and the same constructor
 * then runs. The id and version keep their case in the folder names, while the file name is
 * lower-cased.
 */
package com.telralix.nexus.plugins.nuget;

import java.util.Locale;

import org.sonatype.nexus.proxy.ResourceStoreRequest;

/**
 * A request for a package, stored at "/Id/Version/id.version.nupkg".
 */
public class NugetStoreRequest
    extends ResourceStoreRequest
{
    private final String id;

    private final String version;

    public NugetStoreRequest( final String id, final String version, final boolean localOnly,
                              final boolean remoteOnly )
    {
        super( toPath( id, version ), localOnly, remoteOnly );
        this.id = id;
        this.version = version;
    }

    /**
     * A request for the package at the path; throws IllegalArgumentException when the path is no
     * package path.
     */
    public NugetStoreRequest( final String path, final boolean localOnly, final boolean remoteOnly )
    {
        // parse runs twice because this() must be the first statement; both runs return the same
        // parts.
        this( parse( path )[0], parse( path )[1], localOnly, remoteOnly );
    }

    public String getId()
    {
        return id;
    }

    public String getVersion()
    {
        return version;
    }

    private static String toPath( final String id, final String version )
    {
        // For example, id "Foo.Bar" and version "1.0" give "/Foo.Bar/1.0/foo.bar.1.0.nupkg".
        return "/" + id + "/" + version + "/" + ( id + "." + version ).toLowerCase( Locale.ENGLISH )
            + NugetUtils.NUPKG_EXTENSION;
    }

    private static String[] parse( final String path )
    {
        // Only one leading slash is stripped, and a null path yields no segments, so it fails the
        // check below.
        final String[] segments = path == null ? new String[0] : path.replaceFirst( "^/", "" ).split( "/" );
        // Accepts "Id/Version" or "Id/Version/x.nupkg", and split drops a trailing empty segment,
        // so "/Id/Version/" passes too. The file name is not compared with the id and version.
        if ( segments.length < 2 || segments[0].isEmpty() || segments[1].isEmpty()
            || ( segments.length == 3 && !segments[2].toLowerCase( Locale.ENGLISH ).endsWith( NugetUtils.NUPKG_EXTENSION ) )
            || segments.length > 3 )
        {
            throw new IllegalArgumentException( "Not a NuGet package path: " + path );
        }
        return new String[]{ segments[0], segments[1] };
    }
}
