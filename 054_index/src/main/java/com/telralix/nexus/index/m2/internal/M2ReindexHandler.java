/*
 * Carries out reindex tasks for Maven repositories by handing each one to the reindex service. A
 * task names either one repository by id or every registered repository. Each one is checked for
 * the Maven facet and skipped without it, and the fullReindex flag picks a full or an incremental
 * reindex.
 */
package com.telralix.nexus.index.m2.internal;

import com.telralix.nexus.index.m2.M2ReindexService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.tasks.ReindexTaskHandler;

@Singleton
public class M2ReindexHandler extends AbstractLoggingComponent
    implements ReindexTaskHandler
{

    /**
     * Both fields are set either by field injection or by the constructor, which asserts that they
     * are non-null.
     */
    @Inject
    private RepositoryRegistry m_repositoryRegistry;

    @Inject
    private M2ReindexService m_m2ReindexService;

    
    public M2ReindexHandler()
    {
        super();
    }
    
    @Inject
    public M2ReindexHandler(
            RepositoryRegistry repositoryRegistry,
            M2ReindexService m2ReindexService )
    {
        super();
        assert repositoryRegistry != null : "Repository registry must be specified (cannot be null)";
        assert m2ReindexService != null : "M2 reindex service must be specified (cannot be null)";
        m_repositoryRegistry = repositoryRegistry;
        m_m2ReindexService = m2ReindexService;
    }
    
    @Override
    public void reindexAllRepositories(
            final String path, final boolean fullReindex )
            throws Exception
    {
        // An exception from one repository ends the loop, so the repositories after it are not
        // reindexed in that run.
        for( Repository repository : m_repositoryRegistry.getRepositories() )
        {
            reindex( repository, fullReindex );
        }
    }

    @Override
    public void reindexRepository(
            String repositoryId, final String path, final boolean fullReindex )
            throws Exception
    {
        reindex( repositoryId, fullReindex );
    }

    private void reindex(
            String repositoryId, final boolean fullReindex )
            throws Exception
    {

        Repository repository;

        try
        {
            // A lookup that throws, for example for an unknown id, is handled the same way as a
            // null result.
            repository = m_repositoryRegistry.getRepository( repositoryId );
        }
        catch ( Exception e )
        {
            repository = null;
        }

        // A missing repository is logged and skipped, so the task does not fail.
        if ( repository == null )
        {
            getLogger().warn( String.format(
                "Repository %s was not found. It's likely that the repository was deleted while either the repair or the update index task was running.",
                repositoryId ) );
            return;
        }

        reindex( repository, fullReindex );
    }

    private void reindex(
            Repository repository, final boolean fullReindex )
            throws Exception
    {

        // Skip unhandled repositories
        if ( !handles( repository ) )
        {
            return;
        }

        // The casts rely on handles having confirmed the MavenRepository facet.
        if ( fullReindex )
        {
            // full
            m_m2ReindexService.reindex( (MavenRepository) repository );
        }
        else
        {
            // incremental
            m_m2ReindexService.incrementalReindex( (MavenRepository)repository );
        }

    }
    
    boolean handles(final Repository repository)
    {
        // A null repository is never handled; otherwise the repository kind must offer the
        // MavenRepository facet.
        return repository != null && repository.getRepositoryKind().isFacetAvailable( MavenRepository.class );
    }

}
