/*
 * Stand-in for the older host's auth: the client of the call the current thread serves.
 */
package org.sonatype.nexus.auth;

public interface ClientInfoProvider
{
  /**
   * The client of the current thread's call, or null outside of a call.
   */
  ClientInfo getCurrentThreadClientInfo();
}
