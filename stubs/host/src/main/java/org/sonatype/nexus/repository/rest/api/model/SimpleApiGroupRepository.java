/*
 * Stand-in for the host's repository REST model: a group repository as read over REST.
 */
package org.sonatype.nexus.repository.rest.api.model;

public class SimpleApiGroupRepository
    extends AbstractApiRepository
{
  private final StorageAttributes storage;

  private final GroupAttributes group;

  public SimpleApiGroupRepository(
      final String name,
      final String format,
      final String url,
      final Boolean online,
      final StorageAttributes storage,
      final GroupAttributes group)
  {
    super(name, format, "group", url, online);
    this.storage = storage;
    this.group = group;
  }

  public StorageAttributes getStorage() {
    return storage;
  }

  public GroupAttributes getGroup() {
    return group;
  }
}
