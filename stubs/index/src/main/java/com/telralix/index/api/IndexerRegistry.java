/*
 * Stand-in for the outside RDF index library: the indexers known, by identity.
 */
package com.telralix.index.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.index.api.model.Resource;

@Named
@Singleton
public class IndexerRegistry
{
  private final Map<String, Indexer> indexers = new ConcurrentHashMap<>();

  /**
   * Null when none has the identity.
   */
  public Indexer indexer(final Resource identity) {
    return indexers.get(identity.stringValue());
  }

  /**
   * Replaces the one of the same identity.
   */
  public void addIndexer(final Indexer indexer) {
    indexers.put(indexer.identity().stringValue(), indexer);
  }

  /**
   * A copy of the indexers known now.
   */
  public java.util.List<Indexer> indexers() {
    return new java.util.ArrayList<>(indexers.values());
  }

  public void removeIndexer(final Resource identity) {
    Indexer removed = indexers.remove(identity.stringValue());
    if (removed != null) {
      removed.dispose();
    }
  }
}
