/*
 * Shared base for Maven 2 index services: it looks up each repository's indexer and searcher in
 * the registries by repository ID, and turns repository items into RDF statements or removes them.
 * For every resource path, indexMetadata and removeMetadata skip Maven metadata files and build an
 * ItemPath over the repository's file-system base directory. They drop paths without a recognized
 * GAV and key the work on the artifact context from NexusMavenModelBuilder. Statements come from
 * all injected M2StatementsProducers and are restated under that context, so one artifact's
 * statements can be removed as a unit. Subclasses create and register the indexes that the lookup
 * methods read.
 */
package com.telralix.nexus.index.m2.internal;

import static com.telralix.nexus.index.base.RepositoryIndexerIdentity.indexerIdentity;
import static com.telralix.nexus.index.base.RepositorySearcherIdentity.searcherIdentity;
import static com.telralix.nexus.index.m2.internal.NexusMavenModelBuilder.artifact;
import static com.telralix.nexus.index.m2.internal.NexusMavenModelBuilder.context;
import static org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer.isMetadata;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.IndexerRegistry;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.base.ContentPublisher;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.rdf.RdfIndexFactory;
import com.telralix.nexus.index.base.IndexType;
import com.telralix.nexus.index.base.NexusIndexer;
import com.telralix.nexus.index.base.ResourcePath;
import com.telralix.nexus.index.m2.ItemPath;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;
import com.telralix.nexus.index.m2.M2StatementsProducer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.local.fs.DefaultFSLocalRepositoryStorage;

/**
 * A {@link NexusIndexer} as component.
 */
@Singleton
public abstract class AbstractM2IndexService
    extends AbstractLoggingComponent
    implements M2IndexService
{

  private static final IndexType PROXY_FALLBACK_INDEX_TYPE = IndexType.indexType("proxy-fallback");

  public static final IndexType PROXY_LOCAL_INDEX_TYPE = IndexType.indexType("proxy-local");

  private static final IndexType PROXY_REST_INDEX_TYPE = IndexType.indexType("proxy-rest");

  /** Custom metadata index type. */
  public static final IndexType CUSTOM_METADATA_INDEX_TYPE = IndexType.indexType("custom");

  /**
   * Protected so subclasses can create indexes and register them; the lookups in this class read
   * the registries back by repository ID.
   */
  protected final RdfIndexFactory m_indexFactory;

  protected final IndexerRegistry m_indexerRegistry;

  protected final SearcherRegistry m_searcherRegistry;

  /**
   * Each producer parses each indexed item; because the results are merged into a set, the list
   * order does not change what gets indexed.
   */
  private final List<M2StatementsProducer> m_statementsProducers;

  private final NexusConfiguration m_nexusConfiguration;

  /**
   * Stays null until the first workingDirectory call, which resolves it once and reuses it
   * afterwards.
   */
  private File m_baseWorkingDirectory;


  /**
   * Constructor
   * 
   * @param indexFactory
   *            factory for index (indexer and corresponding searcher). Must not be {@code null}.
   * @param indexerRegistry
   *            registry of indexers. Must not be {@code null}.
   * @param searcherRegistry
   *            registry of searchers. Must not be {@code null}.
   * @param statementsProducers
   *            the list of statementsProducers. Must not be {@code null}
   * @param nexusConfiguration
   *            the nexus configuration. Must not @{code null}
   */
  @Inject
  public AbstractM2IndexService(final RdfIndexFactory indexFactory, final IndexerRegistry indexerRegistry, final SearcherRegistry searcherRegistry,
      final List<M2StatementsProducer> statementsProducers, final NexusConfiguration nexusConfiguration)
  {
    // These checks are asserts, so they run only when assertions are enabled; otherwise a null
    // argument is stored without complaint.
    assert indexFactory != null : "Index factory must be specified (cannot be null)";
    assert indexerRegistry != null : "Index registry must be specified (cannot be null)";
    assert searcherRegistry != null : "Searcher registry must be specified (cannot be null)";
    assert statementsProducers != null : "Statements producers must be specified (cannot be null)";
    assert nexusConfiguration != null : "Nexus configuration must be specified (cannot be null)";

    m_indexFactory = indexFactory;
    m_indexerRegistry = indexerRegistry;
    m_searcherRegistry = searcherRegistry;
    m_statementsProducers = statementsProducers;
    m_nexusConfiguration = nexusConfiguration;
  }

  /**
   * Looks up the indexer under the repository's default identity and returns null if none is
   * registered. It throws IllegalStateException if the registered indexer is not a NexusIndexer,
   * because removeMetadata needs its custom metadata indexer.
   */
  public NexusIndexer indexer(final String repositoryId) {
    final Indexer indexer = m_indexerRegistry.indexer(indexerIdentity(repositoryId));
    if (indexer == null) {
      return null;
    }
    if (indexer instanceof NexusIndexer) {
      return (NexusIndexer) indexer;
    }
    throw new IllegalStateException(String.format("Expected an indexer of type [%s] but got an [%s]", NexusIndexer.class
        .getSimpleName(), indexer.getClass().getSimpleName()));
  }

  public Searcher searcher(final String repositoryId) {
    // No type check here, unlike indexer: whatever the registry holds under the repository's
    // default searcher identity is returned as is.
    return m_searcherRegistry.searcher(searcherIdentity(repositoryId));
  }

  public void indexMetadata(final MavenRepository repository, final boolean update, final ResourcePath... resources)
      throws M2IndexServiceException
  {
    // A null array becomes a null collection, which the collection overload treats as nothing to
    // do.
    indexMetadata(repository, update, resources == null ? null : Arrays.asList(resources));
  }

  public void indexMetadata(final MavenRepository repository, final boolean update, final Collection<ResourcePath> resources)
      throws M2IndexServiceException
  {
    // Null or empty input returns before the repository is checked, so a null repository goes
    // unnoticed in that case.
    if (resources == null || resources.isEmpty()) {
      return;
    }
    assert repository != null : "Repository containing the indexed resource must be specified (cannot be null)";
    // Non-indexable repositories are ignored without error or logging.
    if (!repository.isIndexable()) {
      return;
    }
    final Indexer indexer = indexer(repository.getId());
    if (indexer == null) {
      // Just skip, as there is no indexer willing to index this repo anyway.
      getLogger().debug(String.format("Reindexing of [%s] skipped as there is no corresponding indexer available.", repository.getId()));
      return;
    }
    // Resources are processed one at a time. An IndexerException on one resource aborts the loop:
    // earlier resources stay indexed and later ones are not touched.
    for (ResourcePath resource : resources) {

      try {
        final String path = resource.asString();
        // Paths recognized as Maven metadata are skipped without a log entry; only artifact paths
        // reach the producers.
        if (!isMetadata(path)) {
          final ItemPath itemPath = createItemPath(repository, resource);

          // skip if path not recognized or boring
          if (itemPath.gav() == null) {
            getLogger().debug(String.format("Indexing of [%s] skipped, as it is not recognized.", path));
            continue;
          }
          // a) compute artifact context
          final Resource context = context(itemPath);
          // b) produces all statements for the artifact
          final Collection<Statement> statements = new HashSet<Statement>();
          // Statements from all producers are merged into a HashSet, so duplicates under Statement
          // equality are indexed once.
          for (M2StatementsProducer statementsProducer : m_statementsProducers) {
            statements.addAll(statementsProducer.parse(itemPath));
          }
          // c) attach all statements to the context
          final Collection<Statement> contextualized = new HashSet<Statement>();
          for (Statement statement : statements) {
            // Each statement is rebuilt with the same subject, predicate and value, plus the
            // artifact context as its context. This is what lets removeContext drop exactly this
            // artifact's statements.
            contextualized.add(ModelBuilder.statement(statement.subject(), statement.predicate(), statement.value(), context));
          }
          // d) remove previous content of artifact index if required
          if (update) {
            // With update set, the artifact's earlier statements are removed before the new ones
            // are indexed, so reindexing replaces content instead of adding to it. Removal runs
            // only after every producer has succeeded, so a failing producer leaves the old
            // content in place.
            indexer.removeContext(context);
          }
          // e) actual indexing
          indexer.index(contextualized);
        }
      } catch (IndexerException e) {
        // Only IndexerException is wrapped here; runtime failures thrown by producers propagate
        // unchanged.
        throw new M2IndexServiceException(String.format("Cannot index artifact [%s] from [%s] repository", resource, repository.getId()), e);
      }
    }
  }

  public void removeMetadata(final MavenRepository repository, final ResourcePath... resources)
      throws M2IndexServiceException
  {
    // Same null handling as the array overload of indexMetadata.
    removeMetadata(repository, resources == null ? null : Arrays.asList(resources));
  }

  public void removeMetadata(final MavenRepository repository, final Collection<ResourcePath> resources)
      throws M2IndexServiceException
  {
    if (resources == null || resources.isEmpty()) {
      return;
    }
    assert repository != null : "Repository containing the indexed resource must be specified (cannot be null)";
    if (!repository.isIndexable()) {
      return;
    }
    // This needs a NexusIndexer rather than a plain Indexer, to reach its custom metadata indexer
    // below.
    final NexusIndexer indexer = indexer(repository.getId());
    if (indexer == null) {
      // Just skip, as there is no indexer willing to index this repo anyway.
      getLogger().debug(String.format("Reindexing of [%s] skipped as there is no corresponding indexer available.", repository.getId()));
      return;
    }
    for (ResourcePath resource : resources) {
      try {
        final String path = resource.asString();
        if (!isMetadata(path)) {
          final ItemPath itemPath = createItemPath(repository, resource);

          // skip if path not recognized or boring
          if (itemPath.gav() == null) {
            getLogger().debug(String.format("Removing indexed metadata of [%s] skipped, as it is not recognized.", path));
            continue;
          }
          // First drops the statements under the artifact's context, then the custom metadata
          // stored for the artifact resource. If the second call throws, the first removal has
          // already taken effect.
          indexer.removeContext(context(itemPath));
          indexer.customMetadataIndexer().removeContext(artifact(itemPath));
        }
      } catch (IndexerException e) {
        throw new M2IndexServiceException(String.format("Cannot remove indexed metadata of artifact [%s] from [%s] repository", resource, repository.getId()), e);
      }
    }
  }

  protected ItemPath createItemPath(final MavenRepository repository, final ResourcePath resource) {
    // The base directory passed in is null when the local storage is not file-system based or
    // cannot be resolved.
    return new ItemPath(repository, getRepositoryLocalStorageAsFile(repository), resource.asString());
  }

  protected File workingDirectory(final String repositoryId) {
    // Example: for repository ID releases the result is the indexer-pro working directory plus
    // releases; subclasses pass IDs like releases/hosted, which File treats as a nested path.
    if (m_baseWorkingDirectory == null) {
      m_baseWorkingDirectory = m_nexusConfiguration.getWorkingDirectory("indexer-pro");
    }
    return new File(m_baseWorkingDirectory, repositoryId);
  }

  protected void configureIndexContentPublishing(final MavenRepository repository, final Indexer indexer,
      final IndexType indexType)
  {
    if (!(indexer instanceof ContentPublisher)) {
      return; // cannot do much buddy
    }
  }

  protected File getRepositoryLocalStorageAsFile(final Repository repository) {
    // Only a repository with a local URL and file-system local storage has a base directory. Every
    // other case returns null, as does a storage failure, which is also logged as a warning.
    if (repository.getLocalUrl() != null && repository.getLocalStorage() instanceof DefaultFSLocalRepositoryStorage) {

      try {
        // The base directory is resolved for the repository's root path "/".
        return ((DefaultFSLocalRepositoryStorage) repository.getLocalStorage()).getBaseDir(repository,
            new ResourceStoreRequest("/"));
      } catch (LocalStorageException e) {
        getLogger().warn(String.format("Cannot determine \"%s\" (ID=%s) repository's basedir:", repository.getName(), repository.getId()), e);

        return null;
      }
    }
    else {
      return null;
    }
  }

}
