/*
 * Stand-in for the outside RDF index library: makes resources, URIs, literals and statements.
 */
package com.telralix.index.base;

import com.telralix.index.api.model.Literal;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.model.Value;
import com.telralix.index.base.internal.model.DefaultLiteral;
import com.telralix.index.base.internal.model.DefaultResource;
import com.telralix.index.base.internal.model.DefaultStatement;
import com.telralix.index.base.internal.model.DefaultURI;

public class ModelBuilder
{
  protected ModelBuilder() {
  }

  public static Resource resource(final String uri) {
    return new DefaultResource(uri);
  }

  public static Resource resource(final String namespace, final String localName) {
    return new DefaultResource(namespace + localName);
  }

  /**
   * A plain copy of the resource.
   */
  public static Resource resource(final Resource resource) {
    return new DefaultResource(resource.stringValue());
  }

  public static URI predicate(final String uri) {
    return DefaultURI.parse(uri);
  }

  public static URI predicate(final String namespace, final String localName) {
    return new DefaultURI(namespace, localName);
  }

  public static URI predicate(final URI predicate) {
    return new DefaultURI(predicate.namespace(), predicate.localName());
  }

  public static Literal literal(final String value) {
    return new DefaultLiteral(value);
  }

  /**
   * A plain copy of the value, of the same kind.
   */
  public static Value value(final Value value) {
    if (value instanceof URI) {
      return predicate((URI) value);
    }
    if (value instanceof Resource) {
      return resource((Resource) value);
    }
    return literal(value.stringValue());
  }

  public static Statement statement(final Resource subject, final URI predicate, final Value value) {
    return new DefaultStatement(subject, predicate, value, null);
  }

  public static Statement statement(final Resource subject, final URI predicate, final Value value,
                                    final Resource context)
  {
    return new DefaultStatement(subject, predicate, value, context);
  }

  /**
   * The model classes, for serializers to register.
   */
  public static Class<?>[] serializables() {
    return new Class<?>[]{DefaultResource.class, DefaultURI.class, DefaultLiteral.class, DefaultStatement.class};
  }
}
