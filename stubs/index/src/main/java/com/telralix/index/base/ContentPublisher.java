/*
 * Stand-in for the outside RDF index library: an index that can write out all it holds.
 */
package com.telralix.index.base;

import java.io.IOException;
import java.io.Writer;

public interface ContentPublisher
{
  void writeContent(Writer writer) throws IOException;
}
