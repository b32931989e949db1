// Stand-in for the scanner's IMatchable (outside scanner library): one or more hashes of a kind.
package com.telralix.insight.scan.hash;

import java.util.Collection;

public interface IMatchable
{
  Collection<Hash> getHashes();
}
