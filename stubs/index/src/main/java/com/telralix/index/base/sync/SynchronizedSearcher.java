/*
 * Stand-in for the outside RDF index library: searches a remote index, brings a local copy up to date with the answer, then answers from the copy.
 */
package com.telralix.index.base.sync;

import java.util.Collection;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.comparable.ComparableResult;
import com.telralix.index.base.comparable.Difference;

public class SynchronizedSearcher
    implements Searcher
{
  private final Searcher localSearcher;

  private final Indexer localIndexer;

  private final Searcher remoteSearcher;

  public SynchronizedSearcher(final Searcher localSearcher, final Indexer localIndexer, final Searcher remoteSearcher) {
    this.localSearcher = localSearcher;
    this.localIndexer = localIndexer;
    this.remoteSearcher = remoteSearcher;
  }

  @Override
  public Resource identity() {
    return localSearcher.identity();
  }

  @Override
  public String description() {
    return localSearcher.description();
  }

  @Override
  public void dispose() {
    localSearcher.dispose();
    remoteSearcher.dispose();
  }

  @Override
  public Query search(final Condition condition) {
    return () -> {
      Collection<Statement> known = localSearcher.search(condition).statements();
      Query remote = remoteSearcher.search(condition);
      try {
        if (remote instanceof ComparableResult) {
          Difference difference = ((ComparableResult) remote).compareWith(known);
          localIndexer.removeAll(difference.removed().toArray(new Resource[0]));
          localIndexer.index(difference.added());
        }
        else {
          localIndexer.index(remote.statements());
        }
      }
      catch (IndexerException e) {
        throw new SearcherException("Cannot update the local copy", e);
      }
      return localSearcher.search(condition).statements();
    };
  }
}
