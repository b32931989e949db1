/*
 * Stand-in for the older host's repository API: one walk: the repository and path it starts from,
 * its filter and processors, and values the processors share.
 */
package org.sonatype.nexus.proxy.walker;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public interface WalkerContext
{
  Repository getRepository();

  ResourceStoreRequest getResourceStoreRequest();

  WalkerFilter getFilter();

  List<WalkerProcessor> getProcessors();

  Map<String, Object> getContext();

  /**
   * The order the items of a collection are walked in; null for the order they are listed in.
   */
  Comparator<StorageItem> getItemComparator();

  void setItemComparator(Comparator<StorageItem> comparator);
}
