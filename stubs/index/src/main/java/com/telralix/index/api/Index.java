/*
 * Stand-in for the outside RDF index library: an indexer and the searcher of the same statements.
 */
package com.telralix.index.api;

public interface Index
{
  Indexer indexer();

  Searcher searcher();
}
