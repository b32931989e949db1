/*
 * Stand-in for the older host's proxy API: an item fetched by a proxy failed a check of its content.
 */
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemValidationEvent
    extends RepositoryItemEvent
{
  private final String message;

  public RepositoryItemValidationEvent(final Repository repository, final StorageItem item, final String message) {
    super(repository, item);
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
