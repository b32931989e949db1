package com.telralix.nexus.plugins.nuget;

import java.util.Map;

/**
 * Gallery facet for NuGet repositories.
 * 
 */
public interface NugetGallery
{

    /**
     * Returns the total number of items available across the specified repositories.
     * 
     * @param names The repository names
     * @param filter The optional filter, may be {@code null}
     * @return The number of available items
     */
    int count( Iterable<String> names, String filter );

    /**
     * Returns the Atom feed document for items available in the specified repositories.
     * 
     * @param names The repository names
     * @param url The base URL of the repository group
     * @param filter The optional filter, may be {@code null}
     * @param order The optional ordering, may be {@code null}
     * @return The serialized Atom feed document
     */
    String feed( Iterable<String> names, String url, String filter, String order );

    /**
     * Returns the Atom feed document for the item of the given name and version.
     * 
     * @param names The repository names
     * @param url The base URL of the repository group
     * @param name The item name, may be {@code null}
     * @param version The item version, may be {@code null}
     * @return The serialized Atom feed document
     */
    String entry( Iterable<String> names, String url, String name, String version );

    /**
     * Locates a suitable repository for the specified item.
     * 
     * @param names The repository names
     * @param id The item name, may be {@code null}
     * @param version The item version, may be {@code null}
     * @return The identifier of the matching repository or {@code null} if none.
     */
    String locate( Iterable<String> names, String id, String version );

    /**
     * Identifies the item of the given path.
     * 
     * @param path The path of the package, e.g. "IndexMe/0.0.1/indexme.0.0.1.nupkg".
     * @return The package name and version, never {@code null}.
     */
    String[] identify( String path );

    /**
     * Updates the gallery entry for the item at the given path.
     * 
     * @param path The path of the package, e.g. "IndexMe/0.0.1/indexme.0.0.1.nupkg".
     * @param attrs The attributes to index, may be {@code null}.
     * @return {@code true} if the gallery was updated, {@code false} if the input was not a valid package.
     */
    boolean put( String path, Map<String, String> attrs );

    /**
     * Removes the gallery entry for the item of the given name and version.
     * 
     * @param name The package name
     * @param version The package version
     * @return {@code true} if the gallery was updated, {@code false} otherwise.
     */
    boolean delete( String name, String version );

    /**
     * Determines when the last content-changing operation occurred for the entry of the specified name.
     * 
     * @param name The package (and therefore also gallery) name, may not be {@code null}.
     * @return The timestamp of the latest change or {@code 0} if the gallery is empty.
     */
    long latestUpdate( String name );

    /**
     * Removes all entries and operations for the given gallery.
     * 
     * @param name The package (and therefore also gallery) name, may not be {@code null}.
     * @return The number of removed entries.
     */
    int drop( String name );

}
