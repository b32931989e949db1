/*
 * Stand-in for the outside RDF index library: statements to add and subjects to remove.
 */
package com.telralix.index.base.internal.comparable;

import java.util.ArrayList;
import java.util.Collection;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.base.comparable.Difference;

public class DefaultDifference
    implements Difference
{
  private final Collection<Statement> added;

  private final Collection<Resource> removed;

  public DefaultDifference(final Collection<Statement> added, final Collection<Resource> removed) {
    this.added = new ArrayList<>(added);
    this.removed = new ArrayList<>(removed);
  }

  @Override
  public Collection<Resource> removed() {
    return removed;
  }

  @Override
  public Collection<Statement> added() {
    return added;
  }
}
