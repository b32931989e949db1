/*
 * Stand-in for the host's data access API: a mapper of the content data store.
 */
package org.sonatype.nexus.datastore.api;

public interface ContentDataAccess
    extends DataAccess
{
}
