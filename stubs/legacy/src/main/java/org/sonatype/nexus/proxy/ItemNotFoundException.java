/*
 * Stand-in for the older host's repository API: no item at the requested path.
 */
package org.sonatype.nexus.proxy;

import org.sonatype.nexus.proxy.repository.Repository;

public class ItemNotFoundException
    extends Exception
{
  public ItemNotFoundException(final String message) {
    super(message);
  }

  public ItemNotFoundException(final ItemNotFoundReason reason) {
    super(reason.getMessage());
  }

  /**
   * Why the path was not found in the repository, for the exception's message.
   */
  public ItemNotFoundException(final ResourceStoreRequest request, final Repository repository) {
    this(reasonFor(request, repository, "Item not found"));
  }

  public ItemNotFoundException(final ResourceStoreRequest request) {
    super("Item not found [path=" + request.getRequestPath() + "]");
  }

  public static ItemNotFoundReason reasonFor(final ResourceStoreRequest request, final Repository repository,
                                             final String message)
  {
    return new ItemNotFoundReason(String.format("%s [repositoryId=%s, path=%s]", message, repository.getId(),
        request.getRequestPath()));
  }

  public static class ItemNotFoundReason
  {
    private final String message;

    public ItemNotFoundReason(final String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
