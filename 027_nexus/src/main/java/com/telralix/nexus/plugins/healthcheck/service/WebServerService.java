/*
 * Declares how an extracted report bundle is served. A repository is initialized first, then a
 * bundle stream is extracted into stored content, and request paths are looked up as ContentItem
 * values that pair a blob with its media type.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;

/**
 * Service responsible for managing and serving up of the HDS embedded web app
 *
 */
public interface WebServerService {

  void initialize(final String repositoryName);

  void extractBundle(InputStream report) throws IOException;

  void extract(String pathInZip, InputStream stream) throws IOException;

  ContentItem getContentItem(String path) throws IOException;

  /**
   * The blob may be null, so callers should test exists before getFilename or getLastModified,
   * because both dereference the blob.
   */
  static class ContentItem
  {
    private final Blob blob;
    private final String mediaType;

    public ContentItem(Blob blob, String mediaType)
    {
      this.blob = blob;
      this.mediaType = mediaType;
    }

    public String getMediaType()
    {
      return mediaType;
    }

    public String getFilename()
    {
      return blob.getHeaders().get("BlobStore.blob-name");
    }

    public long getLastModified()
    {
      // The blob's creation time, converted to epoch milliseconds.
      return blob.getMetrics().getCreationTime().toInstant().toEpochMilli();
    }

    public boolean exists()
    {
      if (blob != null) {
        return true;
      }
      else {
        return false;
      }

    }

    public Blob getBlob() {
      return blob;
    }
  }

  boolean bundleExists() ;

  Properties getBundleProperties();

}
