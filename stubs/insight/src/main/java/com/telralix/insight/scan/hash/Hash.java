// Stand-in for the scanner's Hash (outside scanner library): one digest value.
package com.telralix.insight.scan.hash;

import java.util.Collection;
import java.util.Collections;

import com.telralix.insight.scan.util.HashUtils;

public class Hash
    implements IMatchable
{
  private final byte[] bytes;

  public Hash(final byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public String toHexString() {
    return HashUtils.toHex(bytes);
  }

  @Override
  public Collection<Hash> getHashes() {
    return Collections.singletonList(this);
  }
}
