/*
 * Upper-case blob store kinds for configuration, a type distinct from the lowercase BlobstoreType.
 */
package com.telralix.nexus.replication.cli.configuration;

public enum BlobStoreType
{
  FILE, S3
}
