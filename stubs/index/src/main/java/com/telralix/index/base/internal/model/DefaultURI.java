/*
 * Stand-in for the outside RDF index library: a URI, namespace plus local name.
 */
package com.telralix.index.base.internal.model;

import com.telralix.index.api.model.URI;

public class DefaultURI
    extends DefaultResource
    implements URI
{
  private final String namespace;

  private final String localName;

  public DefaultURI(final String namespace, final String localName) {
    super(namespace + localName);
    this.namespace = namespace;
    this.localName = localName;
  }

  /**
   * Splits after the last '#', else the last '/', else the last ':'.
   */
  public static DefaultURI parse(final String uri) {
    int split = uri.lastIndexOf('#');
    if (split < 0) {
      split = uri.lastIndexOf('/');
    }
    if (split < 0) {
      split = uri.lastIndexOf(':');
    }
    return new DefaultURI(uri.substring(0, split + 1), uri.substring(split + 1));
  }

  @Override
  public String namespace() {
    return namespace;
  }

  @Override
  public String localName() {
    return localName;
  }
}
