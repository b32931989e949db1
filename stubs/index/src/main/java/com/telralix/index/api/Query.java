/*
 * Stand-in for the outside RDF index library: the outcome of a search.
 */
package com.telralix.index.api;

import java.util.Collection;

import com.telralix.index.api.model.Statement;

public interface Query
{
  /**
   * All statements about the subjects the condition of the search accepted.
   */
  Collection<Statement> statements() throws SearcherException;
}
