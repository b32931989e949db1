/*
 * Stand-in for the host's blob id resolver: a blob stored by path (headers BlobStore.direct-path "true" and
 * BlobStore.blob-name) has the id "path$<blob name>"; any other blob a new random id.
 */
package org.sonatype.nexus.blobstore;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.springframework.stereotype.Component;

@Component
public class BlobIdLocationResolver
{
  private static final String DIRECT_PATH_PREFIX = "path$";

  public BlobId fromHeaders(final Map<String, String> headers) {
    return isDirectPath(headers) ? directPathId(headers) : BlobId.random();
  }

  public static boolean isDirectPath(final Map<String, String> headers) {
    return Boolean.parseBoolean(headers.get(BlobStore.DIRECT_PATH_BLOB_HEADER))
        && headers.get(BlobStore.BLOB_NAME_HEADER) != null;
  }

  public static BlobId directPathId(final Map<String, String> headers) {
    return directPathId(headers.get(BlobStore.BLOB_NAME_HEADER));
  }

  public static BlobId directPathId(final String path) {
    return new BlobId(DIRECT_PATH_PREFIX + path.replaceAll("^/+", ""));
  }

  /**
   * The path of a blob stored by path, null for any other blob.
   */
  @Nullable
  public static String directPath(final BlobId id) {
    String unique = id.asUniqueString();
    return unique.startsWith(DIRECT_PATH_PREFIX) ? unique.substring(DIRECT_PATH_PREFIX.length()) : null;
  }
}
