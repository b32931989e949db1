/*
 * Stand-in for the outside RDF index library: a value of a statement (resource or literal), by its string form.
 */
package com.telralix.index.api.model;

public interface Value
{
  String stringValue();
}
