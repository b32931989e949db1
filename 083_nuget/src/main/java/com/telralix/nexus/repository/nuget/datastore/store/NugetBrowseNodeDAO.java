package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * NuGet browse node DAO; inherits every query and adds none.
 */
public interface NugetBrowseNodeDAO
    extends BrowseNodeDAO
{
}
