/*
 * Stand-in for the older host's repository API: walks the items of a repository from a path down,
 * handing those its filter lets through to its processors.
 */
package org.sonatype.nexus.proxy.walker;

public interface Walker
{
  void walk(WalkerContext context);
}
