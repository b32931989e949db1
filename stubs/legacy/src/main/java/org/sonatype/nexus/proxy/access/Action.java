/*
 * Stand-in for the older host's repository API: what a request does to an item.
 */
package org.sonatype.nexus.proxy.access;

public enum Action
{
  create, read, update, delete;

  /**
   * Whether the action only reads.
   */
  public boolean isReadAction() {
    return this == read;
  }
}
