/*
 * Maps each pair of remote node id and remote repository id to a set of local proxy repository
 * ids, so an incoming EventMessage can be routed to live ProxyRepository instances. map checks
 * that the local id names a proxy repository, stores the pair, and returns a handle whose remove
 * deletes exactly that pair. select copies the mapped ids while holding the multimap's lock, then
 * resolves each id again and skips any that no longer resolves.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Maps remote node+repository to local proxy-repositories.
 */
@Named
@Singleton
public class RemoteEventTargetMapping
    extends ComponentSupport
{
  private final RepositoryRegistry registry;

  /**
   * Handle returned by map; its remove undoes only the pairing it was created for.
   */
  public interface MappingEntry
  {
    void remove();
  }

  /**
   * Compares both fields for equality. Because the constructor rejects nulls, the null branches in
   * equals and hashCode never take their null path.
   */
  private static class Key
  {
    private final String nodeId;

    private final String repoId;

    private Key(final String nodeId, final String repoId) {
      this.nodeId = checkNotNull(nodeId);
      this.repoId = checkNotNull(repoId);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Key key = (Key) o;

      if (nodeId != null ? !nodeId.equals(key.nodeId) : key.nodeId != null) return false;
      if (repoId != null ? !repoId.equals(key.repoId) : key.repoId != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = nodeId != null ? nodeId.hashCode() : 0;
      result = 31 * result + (repoId != null ? repoId.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return String.format("%s@%s", repoId, nodeId);
    }
  }

  /**
   * Set semantics: mapping the same triple twice keeps a single entry, so one remove from either
   * handle deletes it for both.
   */
  private final Multimap<Key, String> mapping = Multimaps.synchronizedSetMultimap(HashMultimap.<Key, String>create());

  @Inject
  public RemoteEventTargetMapping(final RepositoryRegistry registry) {
    this.registry = checkNotNull(registry);
  }

  public MappingEntry map(final String remoteNodeId, final String remoteRepoId, final String localRepoId) {
    checkNotNull(localRepoId);
    // Throws IllegalArgumentException when the id is unknown or lacks the proxy facet; null remote
    // ids are rejected by the Key constructor.
    checkArgument(isProxyRepository(localRepoId), "Repository missing or not a proxy-repository: %s", localRepoId);

    final Key key = new Key(remoteNodeId, remoteRepoId);

    log.debug("Mapping {} -> {}", key, localRepoId);
    mapping.put(key, localRepoId);

    return new MappingEntry()
    {
      @Override
      public void remove() {
        log.debug("Removing mapping {} -> {}", key, localRepoId);
        // Removes only this local id under the key, leaving other local targets of the same remote
        // pair in place.
        mapping.remove(key, localRepoId);
      }
    };
  }

  private ProxyRepository getProxyRepository(final String repoId) throws NoSuchRepositoryException {
    return registry.getRepositoryWithFacet(repoId, ProxyRepository.class);
  }

  private boolean isProxyRepository(final String repoId) {
    // Any NoSuchRepositoryException from the facet lookup counts as false; other exceptions
    // propagate.
    try {
      getProxyRepository(repoId);
      return true;
    }
    catch (NoSuchRepositoryException e) {
      return false;
    }
  }

  public Collection<ProxyRepository> select(final EventMessage event) {
    List<ProxyRepository> repositories = Lists.newLinkedList();

    Key key = new Key(event.getNodeId(), event.getRepoId());

    List<String> repoIds;
    // A synchronized multimap's views must be read under the multimap's own lock. Copying here
    // lets the registry lookups below run without holding it.
    synchronized (mapping) {
      repoIds = Lists.newArrayList(mapping.get(key));
    }

    for (String repoId : repoIds) {
      try {
        // Looked up again because the repository may have been removed or changed since it was
        // mapped.
        ProxyRepository repository = getProxyRepository(repoId);
        repositories.add(repository);
      }
      catch (NoSuchRepositoryException e) {
        log.warn("Repository for ID '{}' has vanished or is no longer a proxy-repository; ignoring", repoId);
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("Selected {} repositories for: {}", repositories.size(), key);
      for (Repository repo : repositories) {
        log.trace("  {}", repo.getId());
      }
    }

    return repositories;
  }
}
