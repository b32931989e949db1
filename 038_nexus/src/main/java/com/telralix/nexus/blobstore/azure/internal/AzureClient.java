/*
 * Declares the operations the Azure blob store code performs on one storage container. It covers
 * creating, updating, reading, copying, deleting and testing blobs by path, and listing them by
 * prefix, either as names or in pages of BlobItem entries. It also covers creating, deleting and
 * checking the container.
 */
package com.telralix.nexus.blobstore.azure.internal;

import com.azure.storage.blob.models.BlobItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.BlobStoreMetricsNotAvailableException;

/**
 * Client for the blobs of an Azure storage container.
 */
public interface AzureClient
{
  void checkAvailability() throws BlobStoreMetricsNotAvailableException;

  void create(String path, InputStream inputStream);

  void update(String path, byte[] contents);

  InputStream get(String path) throws IOException;

  boolean exists(String path);

  boolean isBlobEmpty(String blobName);

  boolean delete(String path);

  void copy(String source, String path);

  /**
   * The metrics reader calls this with an empty prefix to see every name and filters out null
   * entries.
   */
  Stream<String> listFiles(String prefix);

  Stream<BlobItem> listFiles(String continuationToken, String prefix, int pageSize);

  void createContainer();

  void deleteContainer();

  boolean containerExists();

  String getContainerName();

  void canWriteContentToContainer() throws Exception;
}
