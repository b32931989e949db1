/*
 * Keeps a repository's firewall settings in the "firewall" attribute namespace of its content
 * facet, and clears the local attributes cache for a repository when attribute events arrive.
 * Saving reads the current namespace, merges the incoming entries into it and writes the whole map
 * back. The cache-clearing and error-state helpers come from the superclass.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorageSupport;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AttributeOperation;
import org.sonatype.nexus.repository.content.event.repository.ContentRepositoryAttributesDesEvent;
import org.sonatype.nexus.repository.content.event.repository.ContentRepositoryAttributesEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Datastore based implementation of {@link RepositoryAttributeStorageSupport}.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class DatastoreRepositoryAttributeStorage
    extends RepositoryAttributeStorageSupport
    implements EventAware
{
  @Autowired
  public DatastoreRepositoryAttributeStorage(final RepositoryManager repositoryManager) {
    super(repositoryManager);
  }

  @Override
  protected void removeFirewallAttributes(final Repository repository) {
    // Drops the entire "firewall" namespace in one call, so no value is passed with the REMOVE
    // operation.
    repository.facet(ContentFacet.class).attributes(AttributeOperation.REMOVE, "firewall", null);
  }

  @Override
  protected NestedAttributesMap getFirewallAttributes(final Repository repository) {
    ContentFacet content = repository.facet(ContentFacet.class);
    return content.attributes("firewall");
  }

  @Override
  protected void saveFirewallAttributes(final Repository repository, final Map<String, ?> attributes) {
    // Keys already stored but absent from the incoming map are kept. For example, stored {a:1,
    // b:2} merged with {b:null, c:3} gives {a:1, c:3}.
    NestedAttributesMap repositoryAttributes = getFirewallAttributes(repository);

    for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
      if (attribute.getValue() != null) {
        repositoryAttributes.set(attribute.getKey(), attribute.getValue());
      }
      else {
        // A null value means delete, so callers clear a key by mapping it to null.
        repositoryAttributes.remove(attribute.getKey());
      }
    }

    // The merged map is written back whole with SET, replacing the stored namespace.
    repository.facet(ContentFacet.class).attributes(AttributeOperation.SET, "firewall", repositoryAttributes.backing());
  }

  @Override
  public void setLastServerError(final String configName, final @Nullable String lastServerError) {
    // Persists only when updateErrorState reports a change. A HashMap is used because it accepts
    // the null value that clears the error.
    if (updateErrorState(configName, lastServerError)) {
      Map<String, String> attributes = new HashMap<>();
      attributes.put("lastServerError", lastServerError);
      saveAttributes(configName, attributes);
    }
  }

  @Subscribe
  public void onContentRepositoryAttributesEvent(final ContentRepositoryAttributesEvent event) {
    // Events without a resolvable repository are ignored and clear nothing.
    event.getRepository().ifPresent(repository -> {
      String repoName = repository.getName();
      log.debug("Received {} for the {} repository. Cleaning local cache...", event.getClass().getName(), repoName);
      cleanAttributesCache(repoName);
    });
  }

  @Subscribe
  public void onContentRepositoryAttributesDesEvent(final ContentRepositoryAttributesDesEvent event) {
    // Events flagged as local are skipped; only the others clear the cache for the named
    // repository.
    if (!event.isLocal()) {
      String repoName = event.getRepoName();
      log.debug("Received {} for the {} repository. Cleaning local cache...", event.getClass().getName(), repoName);
      cleanAttributesCache(repoName);
    }
  }
}
