/*
 * Stand-in for the older host's repository API: an operation the repository does not allow.
 */
package org.sonatype.nexus.proxy;

public class IllegalOperationException
    extends Exception
{
  public IllegalOperationException(final String message) {
    super(message);
  }
}
