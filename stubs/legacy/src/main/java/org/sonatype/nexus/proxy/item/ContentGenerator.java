/*
 * Stand-in for the older host's proxy API: makes the content of a file item when it is read; the
 * item names its generator by id.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.repository.Repository;

public interface ContentGenerator
{
  String getGeneratorId();

  ContentLocator generateContent(Repository repository, String path, StorageFileItem item) throws StorageException;
}
