/*
 * Stand-in for the older host's repository API: helpers for the files of Maven repositories.
 */
package org.sonatype.nexus.proxy.maven;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.sonatype.nexus.proxy.item.StorageFileItem;

public class MUtils
{
  /**
   * The digest a checksum file holds: its first word, lower-cased (a checksum file may go on with
   * the file name).
   */
  public static String readDigestFromFileItem(final StorageFileItem item) throws IOException {
    try (InputStream in = item.getInputStream()) {
      String content = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      String[] words = content.split("\\s+");
      return words[0].toLowerCase(Locale.ENGLISH);
    }
  }
}
