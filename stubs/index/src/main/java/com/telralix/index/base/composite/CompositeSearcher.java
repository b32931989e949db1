/*
 * Stand-in for the outside RDF index library: searches several searchers and joins their statements.
 */
package com.telralix.index.base.composite;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.query.grammar.Condition;

public class CompositeSearcher
    implements Searcher
{
  private final Resource identity;

  private final String description;

  private final List<Searcher> searchers;

  public CompositeSearcher(final Resource identity, final String description, final Searcher... searchers) {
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

  @Override
  public Query search(final Condition condition) {
    return () -> {
      Set<Statement> statements = new LinkedHashSet<>();
      for (Searcher searcher : searchers) {
        statements.addAll(searcher.search(condition).statements());
      }
      return statements;
    };
  }
}
