/*
 * Stand-in for the host's hashing support: a stream that hashes what is read through it with several
 * algorithms.
 */
package org.sonatype.nexus.common.hash;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;

public class MultiHashingInputStream
    extends FilterInputStream
{
  private final Map<HashAlgorithm, Hasher> hashers = new LinkedHashMap<>();

  public MultiHashingInputStream(final Iterable<HashAlgorithm> algorithms, final InputStream in) {
    super(in);
    for (HashAlgorithm algorithm : algorithms) {
      hashers.put(algorithm, algorithm.function().newHasher());
    }
  }

  @Override
  public int read() throws IOException {
    int b = in.read();
    if (b != -1) {
      hashers.values().forEach(hasher -> hasher.putByte((byte) b));
    }
    return b;
  }

  @Override
  public int read(final byte[] bytes, final int off, final int len) throws IOException {
    int count = in.read(bytes, off, len);
    if (count > 0) {
      hashers.values().forEach(hasher -> hasher.putBytes(bytes, off, count));
    }
    return count;
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  public Map<HashAlgorithm, HashCode> hashes() {
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    hashers.forEach((algorithm, hasher) -> hashes.put(algorithm, hasher.hash()));
    return hashes;
  }
}
