/*
 * Stand-in for the outside RDF index library: a URI, split into namespace and local name.
 */
package com.telralix.index.api.model;

public interface URI
    extends Resource
{
  String namespace();

  String localName();
}
