/*
 * Stand-in for the older host's repository API: the identity of an item within its repository.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryItemUid
{
  Repository getRepository();
}
