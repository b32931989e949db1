/*
 * Stand-in for the outside RDF index library: the conditions QueryBuilder makes.
 */
package com.telralix.index.base.internal.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.model.Value;
import com.telralix.index.api.query.grammar.Condition;

public final class Conditions
{
  private Conditions() {
  }

  public static class About
      implements Condition
  {
    private final Resource subject;

    public About(final Resource subject) {
      this.subject = subject;
    }

    @Override
    public boolean accepts(final Resource candidate, final Collection<Statement> statements) {
      return subject.stringValue().equals(candidate.stringValue());
    }

    @Override
    public String toString() {
      return "about " + subject;
    }
  }

  /**
   * Some statement has the predicate and a value the matcher accepts (any value when null).
   */
  abstract static class PredicateCondition
      implements Condition
  {
    protected final URI predicate;

    PredicateCondition(final URI predicate) {
      this.predicate = predicate;
    }

    abstract boolean acceptsValue(Value value);

    @Override
    public boolean accepts(final Resource candidate, final Collection<Statement> statements) {
      for (Statement statement : statements) {
        if (predicate.stringValue().equals(statement.predicate().stringValue()) && acceptsValue(statement.value())) {
          return true;
        }
      }
      return false;
    }
  }

  public static class Has
      extends PredicateCondition
  {
    public Has(final URI predicate) {
      super(predicate);
    }

    @Override
    boolean acceptsValue(final Value value) {
      return true;
    }

    @Override
    public String toString() {
      return "has " + predicate;
    }
  }

  public static class Eq
      extends PredicateCondition
  {
    private final Value value;

    public Eq(final URI predicate, final Value value) {
      super(predicate);
      this.value = value;
    }

    @Override
    boolean acceptsValue(final Value candidate) {
      return value.stringValue().equals(candidate.stringValue());
    }

    @Override
    public String toString() {
      return predicate + " = " + value;
    }
  }

  /**
   * The value, taken as a regular expression, matches the whole statement value.
   */
  public static class Matches
      extends PredicateCondition
  {
    private final Value pattern;

    public Matches(final URI predicate, final Value pattern) {
      super(predicate);
      this.pattern = pattern;
    }

    @Override
    boolean acceptsValue(final Value candidate) {
      return Pattern.matches(pattern.stringValue(), candidate.stringValue());
    }

    @Override
    public String toString() {
      return predicate + " matches " + pattern;
    }
  }

  public static class Not
      implements Condition
  {
    private final Condition condition;

    public Not(final Condition condition) {
      this.condition = condition;
    }

    @Override
    public boolean accepts(final Resource candidate, final Collection<Statement> statements) {
      return !condition.accepts(candidate, statements);
    }

    @Override
    public String toString() {
      return "not (" + condition + ")";
    }
  }

  public static class And
      implements Condition
  {
    private final List<Condition> conditions;

    public And(final Condition... conditions) {
      this.conditions = Arrays.asList(conditions);
    }

    @Override
    public boolean accepts(final Resource candidate, final Collection<Statement> statements) {
      for (Condition condition : conditions) {
        if (!condition.accepts(candidate, statements)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      return conditions.toString();
    }
  }
}
