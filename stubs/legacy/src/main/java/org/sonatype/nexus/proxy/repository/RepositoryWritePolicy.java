/*
 * Stand-in for the older host's repository API: whether a repository takes deploys, and whether an item may be
 * redeployed.
 */
package org.sonatype.nexus.proxy.repository;

public enum RepositoryWritePolicy
{
  ALLOW_WRITE,

  ALLOW_WRITE_ONCE,

  READ_ONLY
}
