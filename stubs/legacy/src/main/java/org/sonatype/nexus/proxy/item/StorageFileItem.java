/*
 * Stand-in for the older host's repository API: an item with content.
 */
package org.sonatype.nexus.proxy.item;

import java.io.IOException;
import java.io.InputStream;

public interface StorageFileItem
    extends StorageItem
{
  /**
   * The names of the item attributes holding the content's digests.
   */
  String DIGEST_SHA1_KEY = "digest.sha1";

  String DIGEST_MD5_KEY = "digest.md5";

  long getLength();

  String getMimeType();

  ContentLocator getContentLocator();

  InputStream getInputStream() throws IOException;

  /**
   * The item's own attributes (content generator settings and the like), by name.
   */
  java.util.Map<String, String> getAttributes();

  /**
   * -1 when unknown.
   */
  void setLength(long length);
}
