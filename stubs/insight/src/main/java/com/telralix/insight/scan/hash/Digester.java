// Stand-in for the scanner's Digester contract (outside scanner library).
package com.telralix.insight.scan.hash;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface Digester
{
  /**
   * Reads the whole stream; only the requested types that apply to the named file are in the result.
   */
  Map<HashType, IMatchable> digest(InputStream in, String name, Set<HashType> hashTypes) throws IOException;
}
