/*
 * Lists the blob store kinds and parses names into them.
 */
package com.telralix.nexus.replication.cli.blobstore;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public enum BlobstoreType
{
  file,
  s3;

  public static final Set<BlobstoreType> all = EnumSet.allOf(BlobstoreType.class);

  public static BlobstoreType fromString(final String type) {
    // Lowercasing lets "S3" or "FILE" match the constants, while unknown names throw.
    return BlobstoreType.valueOf(type.toLowerCase(Locale.ENGLISH));
  }
}
