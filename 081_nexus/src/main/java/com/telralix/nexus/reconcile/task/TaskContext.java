package com.telralix.nexus.reconcile.task;

import java.util.Properties;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;

/**
 * What a reconcile task knows of one blob: its store, id, attributes, and the repository and asset path it belongs to.
 */
public class TaskContext
{
  private final BlobStore blobStore;

  private final BlobId blobId;

  /**
   * False when the attributes were read from the blob's original location instead of its own.
   */
  private final boolean attributesFromCopiedBlob;

  private Repository repository;

  private String path;

  private Blob blob;

  private BlobAttributes blobAttributes;

  private Properties properties;

  private boolean onlyNotify;

  public TaskContext(final BlobStore blobStore, final BlobId blobId) {
    this(blobStore, blobId, false);
  }

  public TaskContext(final BlobStore blobStore, final BlobId blobId, final boolean attributesFromCopiedBlob) {
    this.blobStore = blobStore;
    this.blobId = blobId;
    this.attributesFromCopiedBlob = attributesFromCopiedBlob;
  }

  public TaskContext withRepository(@Nullable final Repository repository) {
    this.repository = repository;
    return this;
  }

  public TaskContext withPath(final String path) {
    this.path = path;
    return this;
  }

  public TaskContext withBlob(@Nullable final Blob blob) {
    this.blob = blob;
    return this;
  }

  /**
   * Null when the blob has no attributes, so no context can be built from the blob store.
   */
  @Nullable
  public TaskContext withBlobAttributes(@Nullable final BlobAttributes blobAttributes) {
    if (blobAttributes == null) {
      return null;
    }
    this.blobAttributes = blobAttributes;
    return this;
  }

  public TaskContext withProperties(final Properties properties) {
    this.properties = properties;
    return this;
  }

  public TaskContext withOnlyNotify(final boolean onlyNotify) {
    this.onlyNotify = onlyNotify;
    return this;
  }

  public BlobStore getBlobStore() {
    return blobStore;
  }

  public BlobId getBlobId() {
    return blobId;
  }

  @Nullable
  public Repository getRepository() {
    return repository;
  }

  @Nullable
  public String getRepositoryName() {
    return repository != null ? repository.getName() : null;
  }

  public String getPath() {
    return path;
  }

  @Nullable
  public Blob getBlob() {
    return blob;
  }

  @Nullable
  public BlobAttributes getBlobAttributes() {
    return blobAttributes;
  }

  public Properties getProperties() {
    return properties;
  }

  public boolean isAttributesFromCopiedBlob() {
    return attributesFromCopiedBlob;
  }

  public boolean isOnlyNotify() {
    return onlyNotify;
  }
}
