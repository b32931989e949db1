/*
 * Stand-in for the outside RDF index library: what to change in a local copy to match the remote index.
 */
package com.telralix.index.base.comparable;

import java.util.Collection;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;

public interface Difference
{
  /**
   * Subjects whose statements are to be dropped first.
   */
  Collection<Resource> removed();

  /**
   * Statements to index then.
   */
  Collection<Statement> added();
}
