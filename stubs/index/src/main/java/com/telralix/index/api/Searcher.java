/*
 * Stand-in for the outside RDF index library: searches an index by condition.
 */
package com.telralix.index.api;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.query.grammar.Condition;

public interface Searcher
{
  Resource identity();

  String description();

  void dispose();

  /**
   * A null condition accepts every subject.
   */
  Query search(Condition condition) throws SearcherException;
}
