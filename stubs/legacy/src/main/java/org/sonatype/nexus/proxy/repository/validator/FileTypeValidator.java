/*
 * Stand-in for the older host's repository API: checks that the content of a fetched file is what
 * its name says.
 */
package org.sonatype.nexus.proxy.repository.validator;

import org.sonatype.nexus.proxy.item.StorageFileItem;

public interface FileTypeValidator
{
  enum FileTypeValidity
  {
    VALID, INVALID,

    /**
     * Not a file this validator knows.
     */
    NEUTRAL
  }

  FileTypeValidity isExpectedFileType(StorageFileItem item);
}
