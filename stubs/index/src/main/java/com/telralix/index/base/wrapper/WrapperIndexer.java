/*
 * Stand-in for the outside RDF index library: an indexer handing every call to another one.
 */
package com.telralix.index.base.wrapper;

import java.util.Collection;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;

public class WrapperIndexer
    implements Indexer
{
  private final Indexer delegate;

  public WrapperIndexer(final Indexer delegate) {
    this.delegate = delegate;
  }

  protected Indexer delegate() {
    return delegate;
  }

  @Override
  public Resource identity() {
    return delegate.identity();
  }

  @Override
  public void dispose() {
    delegate.dispose();
  }

  @Override
  public Indexer index(final Statement... statements) throws IndexerException {
    delegate.index(statements);
    return this;
  }

  @Override
  public Indexer index(final Collection<? extends Statement> statements) throws IndexerException {
    delegate.index(statements);
    return this;
  }

  @Override
  public Indexer remove(final Statement... statements) throws IndexerException {
    delegate.remove(statements);
    return this;
  }

  @Override
  public Indexer remove(final Collection<? extends Statement> statements) throws IndexerException {
    delegate.remove(statements);
    return this;
  }

  @Override
  public Indexer removeAll(final Resource... subjects) throws IndexerException {
    delegate.removeAll(subjects);
    return this;
  }

  @Override
  public Indexer removeAll(final Collection<Resource> subjects) throws IndexerException {
    delegate.removeAll(subjects);
    return this;
  }

  @Override
  public Indexer removeContext(final Resource... contexts) throws IndexerException {
    delegate.removeContext(contexts);
    return this;
  }

  @Override
  public Indexer removeContext(final Collection<Resource> contexts) throws IndexerException {
    delegate.removeContext(contexts);
    return this;
  }

  @Override
  public Indexer clear() throws IndexerException {
    delegate.clear();
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof WrapperIndexer && delegate.equals(((WrapperIndexer) o).delegate);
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
