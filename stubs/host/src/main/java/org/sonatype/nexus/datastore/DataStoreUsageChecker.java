/*
 * Stand-in for the host's data store API: tells whether something (a blob store, a repository) keeps its data in
 * the named data store, which may then not be deleted.
 */
package org.sonatype.nexus.datastore;

public interface DataStoreUsageChecker
{
  boolean isDataStoreUsed(String storeName);
}
