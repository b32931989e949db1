/*
 * Stand-in for the older host's repository API: a caller lacks the rights to an item.
 */
package org.sonatype.nexus.proxy;

public class AccessDeniedException
    extends Exception
{
  public AccessDeniedException(final String message) {
    super(message);
  }

  public AccessDeniedException(final ResourceStoreRequest request, final String message) {
    super(message);
  }
}
