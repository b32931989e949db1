/*
 * Stand-in for the outside RDF index library: a searcher handing every call to another one.
 */
package com.telralix.index.base.wrapper;

import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.query.grammar.Condition;

public class WrapperSearcher
    implements Searcher
{
  private final Searcher delegate;

  public WrapperSearcher(final Searcher delegate) {
    this.delegate = delegate;
  }

  protected Searcher delegate() {
    return delegate;
  }

  @Override
  public Resource identity() {
    return delegate.identity();
  }

  @Override
  public String description() {
    return delegate.description();
  }

  @Override
  public void dispose() {
    delegate.dispose();
  }

  @Override
  public Query search(final Condition condition) throws SearcherException {
    return delegate.search(condition);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof WrapperSearcher && delegate.equals(((WrapperSearcher) o).delegate);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public String toString() {
    return delegate.toString();
  }
}
