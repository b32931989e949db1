/*
 * Stand-in for the host's blob store REST helpers: the failures the blob store resources answer with.
 */
package org.sonatype.nexus.api.rest.common.blobstore;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.sonatype.nexus.rest.WebApplicationMessageException;

public final class BlobStoreResourceUtil
{
  private BlobStoreResourceUtil() {
  }

  public static void throwCreateBlobStoreNotFoundException(final String type, final String name) {
    throw new WebApplicationMessageException(Status.NOT_FOUND,
        "\"" + type + " blob store " + name + " not found\"", MediaType.APPLICATION_JSON);
  }

  public static void throwBlobStoreBadRequestException(final String message) {
    throw new WebApplicationMessageException(Status.BAD_REQUEST, "\"" + message + "\"", MediaType.APPLICATION_JSON);
  }
}
