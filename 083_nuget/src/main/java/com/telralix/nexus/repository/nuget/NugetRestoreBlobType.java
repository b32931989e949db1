package com.telralix.nexus.repository.nuget;

/**
 * Enum representing file format and protocol version in Nuget blobs.
 */
public enum NugetRestoreBlobType
{
  /**
   * V2 has only package blobs; V3 keeps package and metadata blobs apart.
   */
  V2_BLOB_PACKAGE,
  V3_BLOB_PACKAGE,
  V3_BLOB_METADATA
}
