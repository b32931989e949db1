/*
 * Stores the entries of an uploaded bundle into staging repositories and then closes those
 * repositories. storeBundle opens the bundle and rejects it before storing anything if some entry
 * path does not parse to a Maven GAV. For each entry it builds an upload-mode deploy request, lets
 * the staging manager choose a repository, stores the entry with checksums and records the
 * repository ID. The bundle is closed in a finally block. Every recorded repository is then
 * closed, and if a staging rule fails, all of them are dropped and the failure is rethrown.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.api.RestDeployRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.maven.ArtifactStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;

/**
 * Default implementation of StagingBundleManager.
 */
@Component( role = StagingBundleManager.class )
public class DefaultStagingBundleManager
    extends AbstractLoggingComponent
    implements StagingBundleManager
{

    @Requirement
    private NexusConfiguration nexusConfiguration;

    @Requirement
    private StagingManager stagingManager;

    @Requirement( hint = "maven2" )
    private GavCalculator gavCalculator;

    public Set<String> storeBundle( FileItem item, String userId, String userIpAddress, String userAgent )
        throws IOException, StagingBundleException, AccessDeniedException,
            UnsupportedStorageOperationException, ItemNotFoundException, IllegalOperationException,
            ProfileSelectionException, StagingWorkflowException, StagingConfigurationException,
            LicensingException, StagingRuleFailedException
    {
        getLogger().info(
            "User initiated bundle upload started (u={}, ip={}, ua={})",
            new Object[] { userId, userIpAddress, userAgent } );

        Set<String> repositoryIds = new HashSet<String>();

        // The constructor copies the upload into the temporary directory and already fails here
        // when the bundle contains no usable POM.
        StagingBundle bundle = new DefaultStagingBundle( item, nexusConfiguration.getTemporaryDirectory() );

        try
        {
            try
            {
                // Validation runs over all entries before any store, so an invalid bundle leaves
                // no content in any repository.
                checkAllEntriesValid( bundle );
            }
            catch ( StagingBundleException e )
            {
                getLogger().info( "Bundle rejected, it has invalid content:" + e.getMessage() );
                throw e;
            }

            for ( String entry : bundle.listEntryNames() )
            {
                // Each entry gets its own request with type "maven2", Action.create and UPLOAD
                // mode. Only profiles whose mode accepts uploads can therefore match, and
                // different entries may end up in different repositories.
                RestDeployRequest deployRequest =
                    new RestDeployRequest( bundle.getMavenPath( entry ), "maven2", userIpAddress, userId, userAgent,
                        Action.create, com.telralix.nexus.staging.AcceptMode.UPLOAD );
                MavenRepository repository =
                    (MavenRepository) stagingManager.getRepositoryForDeployRequest( deployRequest );

                if ( getLogger().isDebugEnabled() )
                {
                    getLogger().debug( "Storing '" + bundle.getMavenPath( entry ) + "'." );
                }

                ArtifactStoreRequest storeRequest = new ArtifactStoreRequest( repository, bundle.getMavenPath( entry ), true );
                repository.storeItemWithChecksums( storeRequest, bundle.getInputStream( entry ), null );

                // The set removes duplicates, so a repository that receives many entries is closed
                // only once.
                repositoryIds.add( repository.getId() );
            }
        }
        finally
        {
            bundle.close();
        }

        // Closing starts only after the bundle is closed and every entry has been stored.
        try
        {
            // close the repos
            getLogger().info(
                "User initiated bundle upload finished, closing created repositories {} (u={}, ip={}, ua={})",
                new Object[] { repositoryIds.toString(), userId, userIpAddress, userAgent } );

            // Repositories are closed in hash-set order. If a rule fails partway through, the
            // catch below drops every collected ID, including repositories that were already
            // closed.
            closeBundleStagingRepositories( repositoryIds );

            return repositoryIds;
        }
        catch ( StagingRuleFailedException e )
        {
            // drop the repos
            getLogger().info(
                "User initiated budle upload has failing staging rules, dropping create repositories {} (u={}, ip={}, ua={}): {}",
                new Object[] { repositoryIds.toString(), userId, userIpAddress, userAgent, e.getMessage() } );

            // The rule failure's message becomes the drop description for every repository.
            dropBundleStagingRepositories( repositoryIds, e.getMessage() );

            throw e;
        }
    }

    // ==

    private void checkAllEntriesValid( StagingBundle bundle )
        throws StagingBundleException
    {
        // All bad entries are gathered, so one message names them all, for example "[readme.txt]
        // are invalid maven artifacts".
        List<String> invalidArtifacts = new ArrayList<String>();

        for ( String entry : bundle.listEntryNames() )
        {
            // A null GAV means the mapped path does not follow the Maven repository layout.
            final Gav gav = gavCalculator.pathToGav( bundle.getMavenPath( entry ) );

            if ( gav == null )
            {
                invalidArtifacts.add( entry );
            }
        }

        if ( !invalidArtifacts.isEmpty() )
        {
            throw new StagingBundleException( invalidArtifacts.toString() + " are invalid maven artifacts" );
        }
    }

    private void dropBundleStagingRepositories( Collection<String> stagingRepositoryIds, String description )
        throws AccessDeniedException,
            ProfileMatchNotFoundException,
            StagingWorkflowException,
            StagingConfigurationException,
            IOException,
            LicensingException
    {
        for ( String stagingRepositoryId : stagingRepositoryIds )
        {
            stagingManager.dropStagingRepository( stagingRepositoryId, description, false, false, false );
        }
    }

    private void closeBundleStagingRepositories( Collection<String> stagingRepositoryIds )
        throws AccessDeniedException,
            ProfileMatchNotFoundException,
            StagingWorkflowException,
            StagingConfigurationException,
            IOException,
            LicensingException,
            StagingRuleFailedException
    {
        // The same description is used for every repository closed from a single bundle.
        String description = "Close staging repository automatically for uploaded bundle.";

        for ( String stagingRepositoryId : stagingRepositoryIds )
        {
            stagingManager.closeStaging( stagingRepositoryId, description );
        }
    }
}
