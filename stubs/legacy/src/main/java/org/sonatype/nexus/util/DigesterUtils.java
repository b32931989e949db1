/*
 * Stand-in for the older host's utilities: hex digests of a stream, which it reads to the end
 * and closes.
 */
package org.sonatype.nexus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class DigesterUtils
{
  public static String getMd5Digest(final InputStream in) {
    return digest("MD5", in);
  }

  public static String getSha1Digest(final InputStream in) {
    return digest("SHA-1", in);
  }

  private static String digest(final String algorithm, final InputStream in) {
    try (InputStream stream = in) {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      byte[] buffer = new byte[8192];
      for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
        digest.update(buffer, 0, read);
      }
      return HexFormat.of().formatHex(digest.digest());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
