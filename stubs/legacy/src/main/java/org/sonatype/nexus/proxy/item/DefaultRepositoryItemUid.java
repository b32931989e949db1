/*
 * Stand-in for the older host's repository API: the identity of an item: its repository and path;
 * the true/false attributes follow from the path.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.item.uid.Attribute;
import org.sonatype.nexus.proxy.item.uid.IsGroupLocalOnlyAttribute;
import org.sonatype.nexus.proxy.item.uid.IsHiddenAttribute;
import org.sonatype.nexus.proxy.item.uid.IsInternalAttribute;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultRepositoryItemUid
    implements RepositoryItemUid
{
  private final Repository repository;

  private final String path;

  public DefaultRepositoryItemUid(final Repository repository, final String path) {
    this.repository = repository;
    this.path = path.startsWith("/") ? path : "/" + path;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public String getPath() {
    return path;
  }

  /**
   * Hidden: under a folder starting with "."; internal: under the server's own "/.nexus" folder;
   * local to a group only: hidden (groups keep such files for themselves).
   */
  @Override
  public boolean getBooleanAttributeValue(final Class<? extends Attribute<Boolean>> attributeType) {
    if (IsHiddenAttribute.class.equals(attributeType) || IsGroupLocalOnlyAttribute.class.equals(attributeType)) {
      return path.contains("/.");
    }
    if (IsInternalAttribute.class.equals(attributeType)) {
      return path.startsWith("/.nexus/");
    }
    return false;
  }

  @Override
  public String toString() {
    return getKey();
  }
}
