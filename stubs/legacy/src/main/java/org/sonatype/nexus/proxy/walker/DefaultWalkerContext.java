/*
 * Stand-in for the older host's repository API: a walk of a repository from the request's path.
 */
package org.sonatype.nexus.proxy.walker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Unlike the host's walk context, this stub has no way to stop a walk or record why it stopped.
 */
public class DefaultWalkerContext
    implements WalkerContext
{
  private final Repository repository;

  private final ResourceStoreRequest request;

  private final WalkerFilter filter;

  private final List<WalkerProcessor> processors = new ArrayList<>();

  private final Map<String, Object> context = new HashMap<>();

  private Comparator<StorageItem> itemComparator;

  public DefaultWalkerContext(final Repository repository, final ResourceStoreRequest request,
                              final WalkerFilter filter)
  {
    this.repository = repository;
    this.request = request;
    this.filter = filter != null ? filter : new DefaultStoreWalkerFilter();
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public ResourceStoreRequest getResourceStoreRequest() {
    return request;
  }

  @Override
  public WalkerFilter getFilter() {
    return filter;
  }

  @Override
  public List<WalkerProcessor> getProcessors() {
    return processors;
  }

  @Override
  public Map<String, Object> getContext() {
    return context;
  }

  @Override
  public Comparator<StorageItem> getItemComparator() {
    return itemComparator;
  }

  @Override
  public void setItemComparator(final Comparator<StorageItem> itemComparator) {
    this.itemComparator = itemComparator;
  }

  /**
   * A walk with the default filter.
   */
  public DefaultWalkerContext(final Repository repository, final ResourceStoreRequest request) {
    this(repository, request, null);
  }
}
