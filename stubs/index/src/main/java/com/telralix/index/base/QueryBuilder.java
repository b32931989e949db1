/*
 * Stand-in for the outside RDF index library: makes search conditions.
 */
package com.telralix.index.base;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.model.Value;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.internal.query.Conditions;

public class QueryBuilder
{
  protected QueryBuilder() {
  }

  public static Condition about(final Resource subject) {
    return new Conditions.About(subject);
  }

  public static Condition has(final URI predicate) {
    return new Conditions.Has(predicate);
  }

  public static Condition eq(final URI predicate, final Value value) {
    return new Conditions.Eq(predicate, value);
  }

  /**
   * The value is a regular expression the whole statement value must match.
   */
  public static Condition matches(final URI predicate, final Value pattern) {
    return new Conditions.Matches(predicate, pattern);
  }

  public static Condition not(final Condition condition) {
    return new Conditions.Not(condition);
  }

  public static Condition and(final Condition... conditions) {
    return new Conditions.And(conditions);
  }

  /**
   * The condition classes, for serializers to register.
   */
  public static Class<?>[] serializables() {
    return new Class<?>[]{Conditions.About.class, Conditions.Has.class, Conditions.Eq.class,
        Conditions.Matches.class, Conditions.Not.class, Conditions.And.class};
  }
}
