/*
 * Stand-in for the host's data store API: a database the server keeps data in, with its settings.
 */
package org.sonatype.nexus.datastore.api;

import javax.sql.DataSource;

public interface DataStore<S>
{
  DataStoreConfiguration getConfiguration();

  DataSource getDataSource();
}
