/*
 * Stand-in for the host's hash algorithms: a name (the key of stored checksums) and its Guava hash function.
 */
package org.sonatype.nexus.common.hash;

import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

@SuppressWarnings("deprecation")
public class HashAlgorithm
{
  public static final HashAlgorithm MD5 = new HashAlgorithm("md5", Hashing.md5());

  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1", Hashing.sha1());

  public static final HashAlgorithm SHA256 = new HashAlgorithm("sha256", Hashing.sha256());

  public static final HashAlgorithm SHA512 = new HashAlgorithm("sha512", Hashing.sha512());

  public static final Map<String, HashAlgorithm> ALL_HASH_ALGORITHMS = ImmutableMap.of(
      MD5.name(), MD5, SHA1.name(), SHA1, SHA256.name(), SHA256, SHA512.name(), SHA512);

  private final String name;

  private final HashFunction function;

  public HashAlgorithm(final String name, final HashFunction function) {
    this.name = name;
    this.function = function;
  }

  public String name() {
    return name;
  }

  public HashFunction function() {
    return function;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof HashAlgorithm that && name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
