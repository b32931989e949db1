package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * NuGet content repository DAO; inherits every query and adds none.
 */
public interface NugetContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
