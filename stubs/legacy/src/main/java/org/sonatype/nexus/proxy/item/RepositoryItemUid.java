/*
 * Stand-in for the older host's repository API: the identity of an item within its repository.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.item.uid.Attribute;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryItemUid
{
  Repository getRepository();

  String getPath();

  /**
   * The repository id and the path, as "id:path".
   */
  default String getKey() {
    return getRepository().getId() + ":" + getPath();
  }

  /**
   * The value of a true/false attribute of the item, for example whether it is a checksum file.
   */
  boolean getBooleanAttributeValue(Class<? extends Attribute<Boolean>> attributeType);
}
