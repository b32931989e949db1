/*
 * Stand-in for the outside RDF index library: a statement (subject, predicate, value), optionally in a context.
 */
package com.telralix.index.api.model;

public interface Statement
{
  Resource subject();

  URI predicate();

  Value value();

  /**
   * Null when the statement is in no context.
   */
  Resource context();
}
