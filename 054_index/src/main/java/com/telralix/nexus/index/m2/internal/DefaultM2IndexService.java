/*
 * Concrete Maven 2 index service that builds and registers indexes for each repository. A hosted
 * repository gets one RDF index under its plain identities. A proxy repository gets a local index
 * for its own content and a second, synchronized index linked to a REST searcher on the remote
 * URL. Searches on a proxy go through a composite of the local searcher and a fallback chain,
 * registered under the plain searcher identity. removeIndex unregisters by identity, while
 * metadata indexing and the lookups are inherited.
 */
package com.telralix.nexus.index.m2.internal;

import static com.telralix.nexus.index.base.IndexType.LOCAL;
import static com.telralix.nexus.index.base.NexusIndexer.nexusIndexer;
import static com.telralix.nexus.index.base.RepositoryIndexerIdentity.indexerIdentity;
import static com.telralix.nexus.index.base.RepositorySearcherIdentity.searcherIdentity;

import com.telralix.index.api.Index;
import com.telralix.index.api.IndexerRegistry;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.base.composite.CompositeSearcher;
import com.telralix.index.base.fallback.FallbackSearcher;
import com.telralix.index.base.sync.SynchronizedSearcher;
import com.telralix.index.rdf.RdfIndexFactory;
import com.telralix.nexus.index.base.IndexType;
import com.telralix.nexus.index.base.NexusIndexer;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;
import com.telralix.nexus.index.m2.M2StatementsProducer;
import com.telralix.nexus.index.rest.consumer.RestSearcherConsumer;

import java.net.URI;
import java.util.List;

import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.maven.MavenHostedRepository;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;

public class DefaultM2IndexService
    extends AbstractM2IndexService
    implements M2IndexService
{

  private static final IndexType PROXY_FALLBACK_INDEX_TYPE = IndexType.indexType("proxy-fallback");

  private static final IndexType PROXY_LOCAL_INDEX_TYPE = IndexType.indexType("proxy-local");

  private static final IndexType PROXY_REST_INDEX_TYPE = IndexType.indexType("proxy-rest");

  public DefaultM2IndexService(final RdfIndexFactory indexFactory, final IndexerRegistry indexerRegistry, final SearcherRegistry searcherRegistry,
      final List<M2StatementsProducer> statementsProducers, final NexusConfiguration nexusConfiguration)
  {
    super(indexFactory, indexerRegistry, searcherRegistry, statementsProducers, nexusConfiguration);
  }

  @Override
  public void addIndex(final MavenHostedRepository repository)
      throws M2IndexServiceException
  {
    assert repository != null : "Indexed repository must be specified (cannot be null)";
    // A repository that is not both indexable and searchable gets no index and no error; later
    // indexMetadata calls then find no indexer and skip it.
    if (!repository.isIndexable() || !repository.isSearchable()) {
      return; // stop here
    }
    try {
      // Index data for a hosted repository goes under the working directory at <id>/hosted, for
      // example releases/hosted for repository releases.
      final Index index = m_indexFactory.createIndex(indexerIdentity(repository.getId()), // index ID
          searcherIdentity(repository.getId()), // searcher ID
          String.format("%s (hosted)", repository.getName()), // index description
          workingDirectory(repository.getId() + "/hosted"));

      // custom metadata support
      final NexusIndexer indexer = nexusIndexer(index.indexer(), new M2CustomMetadataIndexer(repository));

      // registration of index (of the hosted repository)
      m_indexerRegistry.addIndexer(indexer);
      // Only the indexer is wrapped with the custom metadata indexer; the searcher is registered
      // exactly as the factory created it.
      m_searcherRegistry.addSearcher(index.searcher());

      // configure publishing
      configureIndexContentPublishing(repository, index.indexer(), LOCAL);
    } catch (Exception e) {
      // Any failure is wrapped here, including one during registration; an indexer registered
      // before the failure stays registered.
      throw new M2IndexServiceException(String.format("Cannot create index for [%s] repository", repository.getId()), e);
    }
  }

  @Override
  public void addIndex(final MavenProxyRepository repository)
      throws M2IndexServiceException
  {
    assert repository != null : "Indexed repository must be specified (cannot be null)";
    if (!repository.isIndexable() || !repository.isSearchable()) {
      return; // stop here
    }
    try {
      final String repositoryId = repository.getId();

      // proxy repository index definition (local part)
      final Index indexLocal = m_indexFactory.createIndex(indexerIdentity(repositoryId), // index ID
          searcherIdentity(repositoryId), // searcher ID
          String.format("%s (proxy local)", repository.getName()), // index description
          workingDirectory(repositoryId + "/proxy-local"));

      // custom metadata support
      final M2CustomMetadataIndexer customMetadataIndexer = new M2CustomMetadataIndexer(repository);

      // definition of synchronized [remote] part
      final Index indexRemote = m_indexFactory.createIndex(indexerIdentity(repositoryId, PROXY_LOCAL_INDEX_TYPE), searcherIdentity(repositoryId, PROXY_LOCAL_INDEX_TYPE), // searcher ID
          String.format("%s (proxy sync)", repository.getName()), // index description
          workingDirectory(repositoryId + "/proxy-sync"));

      // fallback
      final RestSearcherConsumer restSearcher = new RestSearcherConsumer(searcherIdentity(repositoryId, PROXY_REST_INDEX_TYPE), String.format("%s (proxy via rest)", repository.getName()), new URI(
          repository.getRemoteUrl()), repositoryId);
      // The sync index's searcher and indexer are combined with the REST searcher; a malformed
      // remote URL has already failed just above, at new URI.
      final Searcher syncSearcher = new SynchronizedSearcher(indexRemote.searcher(), indexRemote.indexer(), restSearcher);
      // The fallback chain receives, in this order, the synchronized searcher, the REST searcher
      // and the sync index's own searcher.
      final Searcher fallbackSearcher = new FallbackSearcher(searcherIdentity(repositoryId, PROXY_FALLBACK_INDEX_TYPE), String.format("%s (fallback proxy)", repository.getName()), syncSearcher, restSearcher,
          indexRemote.searcher());

      // registration of local index (of the proxy repository)
      m_indexerRegistry.addIndexer(nexusIndexer(indexLocal.indexer(), customMetadataIndexer));
      // Because this composite is registered under the plain searcher identity, the inherited
      // searcher(id) returns it. The sync index gets no registry entry of its own and is reached
      // only through these searchers.
      m_searcherRegistry.addSearcher(new CompositeSearcher(searcherIdentity(repositoryId), // searcher ID
          String.format("%s (proxy)", repository.getName()), // index description
          indexLocal.searcher(), fallbackSearcher));

      // configure publishing
      configureIndexContentPublishing(repository, indexLocal.indexer(), LOCAL);
      configureIndexContentPublishing(repository, indexRemote.indexer(), PROXY_LOCAL_INDEX_TYPE);
    } catch (Exception e) {
      // A URISyntaxException from a malformed remote URL is wrapped here as well.
      throw new M2IndexServiceException(String.format("Cannot create index for [%s] repository", repository.getId()), e);
    }
  }

  public void removeIndex(final MavenRepository repository)
      throws M2IndexServiceException
  {
    // First removes the plain identities, which both hosted and proxy registration use, and then
    // the proxy-local pair, under which hosted registration stores nothing. There is no null or
    // indexable check here.
    m_indexerRegistry.removeIndexer(indexerIdentity(repository.getId()));
    m_searcherRegistry.removeSearcher(searcherIdentity(repository.getId()));
    m_indexerRegistry.removeIndexer(indexerIdentity(repository.getId(), PROXY_LOCAL_INDEX_TYPE));
    m_searcherRegistry.removeSearcher(searcherIdentity(repository.getId(), PROXY_LOCAL_INDEX_TYPE));
  }

}
