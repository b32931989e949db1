/*
 * Stand-in for the outside RDF index library: adds statements to an index and removes them.
 */
package com.telralix.index.api;

import java.util.Collection;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;

public interface Indexer
{
  Resource identity();

  void dispose();

  Indexer index(Statement... statements) throws IndexerException;

  Indexer index(Collection<? extends Statement> statements) throws IndexerException;

  Indexer remove(Statement... statements) throws IndexerException;

  Indexer remove(Collection<? extends Statement> statements) throws IndexerException;

  /**
   * Removes every statement about the subjects.
   */
  Indexer removeAll(Resource... subjects) throws IndexerException;

  Indexer removeAll(Collection<Resource> subjects) throws IndexerException;

  /**
   * Removes every statement in the contexts.
   */
  Indexer removeContext(Resource... contexts) throws IndexerException;

  Indexer removeContext(Collection<Resource> contexts) throws IndexerException;

  Indexer clear() throws IndexerException;
}
