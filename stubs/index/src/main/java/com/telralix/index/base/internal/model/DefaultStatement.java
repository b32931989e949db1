/*
 * Stand-in for the outside RDF index library: a statement; equal statements have equal subject, predicate, value and context.
 */
package com.telralix.index.base.internal.model;

import java.util.Objects;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.model.Value;

public class DefaultStatement
    implements Statement
{
  private Resource subject;

  private URI predicate;

  private Value value;

  private Resource context;

  public DefaultStatement() {
  }

  public DefaultStatement(final Resource subject, final URI predicate, final Value value, final Resource context) {
    this.subject = subject;
    this.predicate = predicate;
    this.value = value;
    this.context = context;
  }

  @Override
  public Resource subject() {
    return subject;
  }

  @Override
  public URI predicate() {
    return predicate;
  }

  @Override
  public Value value() {
    return value;
  }

  @Override
  public Resource context() {
    return context;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof Statement)) {
      return false;
    }
    Statement that = (Statement) o;
    return subject.equals(that.subject()) && predicate.equals(that.predicate()) && value.equals(that.value())
        && Objects.equals(context, that.context());
  }

  @Override
  public int hashCode() {
    return Objects.hash(subject, predicate, value, context);
  }

  @Override
  public String toString() {
    return "<" + subject + "> <" + predicate + "> " + value + (context == null ? "" : " <" + context + ">");
  }
}
