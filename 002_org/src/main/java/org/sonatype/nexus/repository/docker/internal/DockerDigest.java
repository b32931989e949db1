/*
 * Holds a Docker content digest as an algorithm and a hex hash, parses it from "algorithm:hex"
 * text, and prints it back in the same form. The hash is lower-cased on construction, so equality
 * and hashCode ignore hex case, while the algorithm stays case-sensitive.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A content digest as Docker writes it, "&lt;algorithm&gt;:&lt;hex&gt;" (for example "sha256:…").
 */
public final class DockerDigest
{
  /**
   * Lowercase alphanumeric parts joined by one of . + _ -, then a colon, then at least 32 hex
   * digits of either case.
   */
  private static final Pattern DIGEST = Pattern.compile("([a-z0-9]+(?:[.+_-][a-z0-9]+)*):([a-fA-F0-9]{32,})");

  private final String algorithm;

  private final String hash;

  public DockerDigest(final String algorithm, final String hash) {
    this.algorithm = Objects.requireNonNull(algorithm);
    this.hash = Objects.requireNonNull(hash).toLowerCase(Locale.ROOT);
  }

  /**
   * @throws IllegalArgumentException when the text is no digest
   */
  public static DockerDigest parse(final String digest) {
    // Null is matched as empty text, so it fails like any malformed digest, with
    // IllegalArgumentException.
    Matcher matcher = DIGEST.matcher(digest == null ? "" : digest);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid digest: " + digest);
    }
    return new DockerDigest(matcher.group(1), matcher.group(2));
  }

  public String algorithm() {
    return algorithm;
  }

  public String hash() {
    return hash;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof DockerDigest that && algorithm.equals(that.algorithm) && hash.equals(that.hash);
  }

  @Override
  public int hashCode() {
    return Objects.hash(algorithm, hash);
  }

  @Override
  public String toString() {
    return algorithm + ":" + hash;
  }
}
