/*
 * Stand-in for the host's repository REST model: a group repository request.
 */
package org.sonatype.nexus.repository.rest.api.model;

public class GroupRepositoryApiRequest
    extends AbstractRepositoryApiRequest
{
  private final StorageAttributes storage;

  private final GroupAttributes group;

  public GroupRepositoryApiRequest(
      final String name,
      final String format,
      final Boolean online,
      final StorageAttributes storage,
      final GroupAttributes group)
  {
    super(name, format, "group", online);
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
