/*
 * Stand-in for the outside RDF index library: asks its searchers in turn until one answers.
 */
package com.telralix.index.base.fallback;

import java.util.Arrays;
import java.util.List;

import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.query.grammar.Condition;

public class FallbackSearcher
    implements Searcher
{
  private final Resource identity;

  private final String description;

  private final List<Searcher> searchers;

  public FallbackSearcher(final Resource identity, final String description, final Searcher... searchers) {
    this.identity = identity;
    this.description = description;
    this.searchers = Arrays.asList(searchers);
  }

  @Override
  public Resource identity() {
    return identity;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public void dispose() {
    searchers.forEach(Searcher::dispose);
  }

  /**
   * The statements of the first searcher that answers; the failure of the last when none does.
   */
  @Override
  public Query search(final Condition condition) {
    return () -> {
      SearcherException failure = new SearcherException("No searcher to ask");
      for (Searcher searcher : searchers) {
        try {
          return searcher.search(condition).statements();
        }
        catch (SearcherException e) {
          failure = e;
        }
      }
      throw failure;
    };
  }
}
