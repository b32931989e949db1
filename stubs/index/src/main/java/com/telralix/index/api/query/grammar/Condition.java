/*
 * Stand-in for the outside RDF index library: a condition on the statements about one subject.
 */
package com.telralix.index.api.query.grammar;

import java.util.Collection;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;

public interface Condition
{
  /**
   * True when the subject, with the statements about it, meets the condition.
   */
  boolean accepts(Resource subject, Collection<Statement> statements);
}
