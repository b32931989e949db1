// Stand-in for the scanner's default digester (outside scanner library): the SHA-1 content hash only; the Java
// bytecode and signature hashes of the real scanner are not produced.
package com.telralix.insight.scan.hash.internal;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;

public class DefaultDigester
    implements Digester
{
  public DefaultDigester() {
  }

  public DefaultDigester(final JavaDigester javaDigester) {
  }

  @Override
  public Map<HashType, IMatchable> digest(final InputStream in, final String name, final Set<HashType> hashTypes)
      throws IOException
  {
    MessageDigest sha1;
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      sha1.update(buffer, 0, n);
    }
    Map<HashType, IMatchable> result = new EnumMap<>(HashType.class);
    if (hashTypes == null || hashTypes.contains(HashType.CONTENT)) {
      result.put(HashType.CONTENT, new Hash(sha1.digest()));
    }
    return result;
  }
}
