/*
 * Stand-in for the outside RDF index library: a plain text value.
 */
package com.telralix.index.api.model;

public interface Literal
    extends Value
{
}
