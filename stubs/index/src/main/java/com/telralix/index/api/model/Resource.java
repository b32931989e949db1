/*
 * Stand-in for the outside RDF index library: a resource, named by its URI string.
 */
package com.telralix.index.api.model;

public interface Resource
    extends Value
{
}
