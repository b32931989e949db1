/*
 * Wraps a V2Error in an unchecked exception. Its message is the error code followed by the detail,
 * or by the fixed message when there is no detail. The subclasses build the common not-found
 * errors with a detail that names the blob or manifest.
 */
package org.sonatype.nexus.repository.docker.internal;

/**
 * A failure of the registry V2 API, answered with its error.
 */
public class V2Exception
    extends RuntimeException
{
  private final V2Error error;

  public V2Exception(final V2Error error) {
    super(error.code() + ": " + (error.detail() != null ? error.detail() : error.message()));
    this.error = error;
  }

  public V2Error getError() {
    return error;
  }

  public static class BlobNotFound
      extends V2Exception
  {
    public BlobNotFound(final DockerDigest digest) {
      super(V2Error.BLOB_UNKNOWN.withDetail("blob " + digest + " not found"));
    }
  }

  public static class ManifestUnknownByTag
      extends V2Exception
  {
    public ManifestUnknownByTag(final String name, final String tag) {
      // A tag reference is written name:tag, for example "manifest app:latest not found".
      super(V2Error.MANIFEST_UNKNOWN.withDetail("manifest " + name + ":" + tag + " not found"));
    }
  }

  public static class ManifestUnknownByDigest
      extends V2Exception
  {
    public ManifestUnknownByDigest(final String name, final DockerDigest digest) {
      // A digest reference is written name@digest instead.
      super(V2Error.MANIFEST_UNKNOWN.withDetail("manifest " + name + "@" + digest + " not found"));
    }
  }
}
