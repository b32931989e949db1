/*
 * Stand-in for the host's search query syntax: a field compared with terms (ANY: with one of them).
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

import java.util.List;

import org.sonatype.nexus.repository.rest.sql.SearchField;

public class SqlPredicate
    implements Expression
{
  private final Operand operand;

  private final SearchField field;

  private final List<Term> terms;

  public SqlPredicate(final Operand operand, final SearchField field, final Term... terms) {
    this.operand = operand;
    this.field = field;
    this.terms = List.of(terms);
  }

  public Operand getOperand() {
    return operand;
  }

  public SearchField getSearchField() {
    return field;
  }

  public List<Term> getTerms() {
    return terms;
  }
}
