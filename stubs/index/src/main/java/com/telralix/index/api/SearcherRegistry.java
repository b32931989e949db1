/*
 * Stand-in for the outside RDF index library: the searchers known, by identity.
 */
package com.telralix.index.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.index.api.model.Resource;

@Named
@Singleton
public class SearcherRegistry
{
  private final Map<String, Searcher> searchers = new ConcurrentHashMap<>();

  /**
   * Null when none has the identity.
   */
  public Searcher searcher(final Resource identity) {
    return searchers.get(identity.stringValue());
  }

  /**
   * Replaces the one of the same identity.
   */
  public void addSearcher(final Searcher searcher) {
    searchers.put(searcher.identity().stringValue(), searcher);
  }

  /**
   * A copy of the searchers known now.
   */
  public java.util.List<Searcher> searchers() {
    return new java.util.ArrayList<>(searchers.values());
  }

  public void removeSearcher(final Resource identity) {
    Searcher removed = searchers.remove(identity.stringValue());
    if (removed != null) {
      removed.dispose();
    }
  }
}
