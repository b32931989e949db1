/*
 * Lets V1 API code throw a failure as an unchecked exception that holds the HTTP status to answer
 * with, separately from the message. Each nested subclass fixes NOT_FOUND and its own message:
 * missing images, repository, tag or image, and an absent search endpoint.
 */
package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.http.HttpStatus;

/**
 * A failure of the registry V1 API, answered with its status and message.
 */
public class V1Exception
    extends RuntimeException
{
  private final int status;

  public V1Exception(final int status, final String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

  public static class ImagesNotFound
      extends V1Exception
  {
    public ImagesNotFound() {
      super(HttpStatus.NOT_FOUND, "Images not found");
    }
  }

  public static class RepositoryNotFound
      extends V1Exception
  {
    public RepositoryNotFound() {
      super(HttpStatus.NOT_FOUND, "Repository not found");
    }
  }

  public static class TagNotFound
      extends V1Exception
  {
    public TagNotFound() {
      super(HttpStatus.NOT_FOUND, "Tag not found");
    }
  }

  public static class ImageNotFound
      extends V1Exception
  {
    public ImageNotFound() {
      super(HttpStatus.NOT_FOUND, "Image not found");
    }
  }

  /**
   * A missing search endpoint answers 404 as well, just like missing content.
   */
  public static class SearchEndpointNotFound
      extends V1Exception
  {
    public SearchEndpointNotFound() {
      super(HttpStatus.NOT_FOUND, "Search endpoint not found");
    }
  }
}
