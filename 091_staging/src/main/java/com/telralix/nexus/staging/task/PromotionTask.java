/*
 * Promotes staged content out of staging repositories and then drops the staging repository. The
 * caller sets the profile, staging repository, stage record, target repository, description and
 * client info. doRun then either promotes one repository into the target or, for a profile in
 * group mode, promotes each non-group member of the staging group into its own profile's target.
 * Each promotion walks the staging repository twice: once to blend items into the target with the
 * stage conditions as properties, and once to list artifacts for the completion email. The staging
 * manager is told the task is done whether or not promotion succeeded.
 */
package com.telralix.nexus.staging.task;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.email.EmailWalkerFilter;
import com.telralix.nexus.staging.email.StagingEmailer;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.task.processor.BlendInRepositoryWalkerProcessor;
import com.telralix.nexus.staging.task.processor.FlatArtifactListRepositoryWalkerProcessor;
import com.telralix.nexus.staging.task.processor.StagingArtifactItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.maven.metadata.operations.VersionComparator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * A fresh instance per lookup, so setter state belongs to one promotion.
 */
@Component( role = SchedulerTask.class, hint = "PromotionTask", instantiationStrategy = "per-lookup" )
public class PromotionTask
    extends AbstractNexusTask<Object>
{
    @Requirement
    private StagingManager stagingManager;

    @Requirement
    private Walker walker;

    @Requirement
    private StagingEmailer emailer;

    @Requirement
    private RepositoryRegistry repositoryRegistry;

    private CProfile profile;

    private Repository stagingRepository;

    private Repository targetRepository;

    private String description;

    private CStageRepository stageRepository;

    private ClientInfo clientInfo;

    /**
     * Ids of the staging repository and, when it is a group, of every member at any depth; rebuilt
     * by setStagingRepository.
     */
    private Set<String> repositoryIds = new HashSet<String>();

    public PromotionTask()
    {
        // The filter lives in a static field, so every new task replaces the instance that all
        // tasks share.
        promotionItemFilter = new PromotionItemFilter();
    }

    public CProfile getProfile()
    {
        return profile;
    }

    public void setProfile( CProfile profile )
    {
        this.profile = profile;
    }

    public Repository getStagingRepository()
    {
        return stagingRepository;
    }

    public void setStagingRepository( Repository stagingRepository )
    {
        this.stagingRepository = stagingRepository;
        // Clearing first means that calling the setter again with another repository leaves no ids
        // from the previous one.
        repositoryIds.clear();

        if ( GroupRepository.class.isInstance( stagingRepository ) )
        {
            // For a group, member ids are added recursively: group g with member a and nested
            // group h holding b yields {a, h, b, g} after the next line.
            repositoryIds.addAll( getAllGroupChildrenIds( stagingRepository.adaptToFacet( GroupRepository.class ) ) );
        }

        repositoryIds.add( stagingRepository.getId() );
    }

    public Set<String> getRepositoryIds()
    {
        return repositoryIds;
    }

    public CStageRepository getStageRepository()
    {
        return stageRepository;
    }

    public void setStageRepository( CStageRepository stageRepository )
    {
        this.stageRepository = stageRepository;
    }

    public Repository getTargetRepository()
    {
        return targetRepository;
    }

    public void setTargetRepository( Repository targetRepository )
    {
        this.targetRepository = targetRepository;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setClientInfo( ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    public boolean isExposed()
    {
        return false;
    }

    @Override
    protected String getAction()
    {
        return "Promotion";
    }

    @Override
    public String getMessage()
    {
        // The mode string is compared against the enum name, so the message matches the branch
        // doRun takes; only the non-group message reads targetRepository.
        if ( AcceptMode.GROUP.name().equals( this.profile.getMode() ) )
        {
            return "Promoting Staging group ID='" + this.stagingRepository.getId() + "'" + " (profile='"
                + this.profile.getId() + "')";
        }
        else
        {
            return "Promoting Staged repository ID='" + this.stagingRepository.getId() + "'" + " (profile='"
                + this.profile.getId() + "')" + " into target repository ID='" + this.targetRepository.getId() + "'.";
        }
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        try
        {
            // Group mode ignores targetRepository; each member goes to the target named by its own
            // profile.
            if ( AcceptMode.GROUP.name().equals( this.profile.getMode() ) )
            {
                promoteGroupRepository();
            }
            else
            {
                // Stage conditions become item properties through getMergedUserProperties.
                promoteSingleRepository( this.stagingRepository, this.targetRepository,
                    getMergedUserProperties( this.stageRepository ) );
            }

            // Runs only when promotion returned without throwing; the staging repository itself,
            // which is the group in group mode, is dropped afterwards.
            stagingManager.dropStagingRepository( getProfile(), this.stagingRepository.getId(), null, true, false,
                false );
        }
        finally
        {
            // In finally so the manager hears of the task's end even when promotion or the drop
            // throws.
            this.stagingManager.promotionDoneCallback( this );
        }
        return null;
    }

    /**
     * System conditions are put first and user conditions second, so a user condition of the same
     * type overwrites: system foo=1 and user foo=2 give staging.foo=2.
     */
    protected Map<String, String> getMergedUserProperties( CStageRepository stageRepository )
    {
        HashMap<String, String> result = new HashMap<String, String>();
        for ( CCondition systemCondition : stageRepository.getConditions() )
        {
            result.put( PromotionTask.STAGING_ATTRIBUTE_PREFIX + systemCondition.getType(),
                systemCondition.getValue() );
        }
        for ( CCondition userCondition : stageRepository.getUserConditions() )
        {
            result.put( PromotionTask.STAGING_ATTRIBUTE_PREFIX + userCondition.getType(), userCondition.getValue() );
        }
        return result;
    }

    private List<StagingArtifactItem> promoteSingleRepository( final Repository stagingRepository,
                                                               final Repository targetRepository,
                                                               final Map<String, String> userProperties )
    {
        // The processor gets the target and the condition properties; the walk below feeds it each
        // item the filter lets through.
        BlendInRepositoryWalkerProcessor blendInRepositoryWalkerProcessor =
            new BlendInRepositoryWalkerProcessor( targetRepository, userProperties );

        // Walks from the root with promotionItemFilter, which skips Maven metadata files and does
        // not enter top-level dot folders.
        DefaultWalkerContext ctx = new DefaultWalkerContext( stagingRepository, new ResourceStoreRequest( "/" ),
            promotionItemFilter );

        ctx.getProcessors().add( blendInRepositoryWalkerProcessor );

        // The comparator orders items as the walker visits them.
        ctx.setItemComparator( new Comparator<StorageItem>()
        {
            public int compare( final StorageItem o1, final StorageItem o2 )
            {
                // order by version when both paths resolve to a GAV, otherwise by name
                final MavenRepository m2repo = stagingRepository.adaptToFacet( MavenRepository.class );
                // A repository without the Maven facet always falls back to name order.
                if ( m2repo != null )
                {
                    final GavCalculator gavCalculator = m2repo.getGavCalculator();

                    final Gav gav1 = gavCalculator.pathToGav( o1.getPath() );
                    final Gav gav2 = gavCalculator.pathToGav( o2.getPath() );

                    if ( gav1 != null && gav2 != null )
                    {
                        // VersionComparator decides here, so files of the same version compare as
                        // equal.
                        return new VersionComparator().compare( gav1.getVersion(), gav2.getVersion() );
                    }
                }

                return o1.getName().compareTo( o2.getName() );
            }
        } );

        // Promotion happens in this walk; the second walk below only reads the staging repository
        // again.
        walker.walk( ctx );

        FlatArtifactListRepositoryWalkerProcessor processor = new FlatArtifactListRepositoryWalkerProcessor();
        // A second, separate walk with EmailWalkerFilter lists the artifacts for the email,
        // independent of what the promotion filter let through.
        WalkerContext context =
            new DefaultWalkerContext( stagingRepository, new ResourceStoreRequest( "/" ), new EmailWalkerFilter() );
        context.getProcessors().add( processor );
        walker.walk( context );
        // Send failures are swallowed inside notifyViaEmail, so the list is returned even when no
        // email goes out.
        notifyViaEmail( processor.getArtifacts(), targetRepository );
        return processor.getArtifacts();
    }

    private List<StagingArtifactItem> promoteGroupRepository()
        throws LicensingException, NoSuchRepositoryException
    {

        List<StagingArtifactItem> artifactsPromoted = new ArrayList<StagingArtifactItem>();

        // The group is looked up by the stage record's id, not through stagingRepository; a failed
        // lookup throws out of the method before any member is touched.
        GroupRepository groupRepository =
            this.repositoryRegistry.getRepositoryWithFacet( this.stageRepository.getId(),
                GroupRepository.class );

        // Members come from a set, so each repository is handled once and the order is not fixed.
        for ( Repository memberRepository : getAllGroupChildren( groupRepository ) )
        {
            try
            {
                // Both lookups happen before the group check, so if either throws, even a nested
                // group is neither dropped nor promoted, and the failure is logged below.
                CProfile memberProfile = stagingManager.getProfileForStagingRepository( memberRepository.getId() );
                CStageRepository memberStageRepository =
                    stagingManager.getStageRepositoryById( memberRepository.getId() );
                if ( memberRepository.adaptToFacet( GroupRepository.class ) != null )
                {
                    // Group repositories themselves are not promoted, only the staged repositories
                    // inside them (or nested). A group repo found here is dropped instead.
                    getLogger().info( "Promoting group repo: " + memberRepository.getId() );
                    // The nested group is dropped rather than promoted; its own members are in the
                    // same member list and are promoted separately.
                    this.stagingManager.dropStagingRepository( memberProfile, memberRepository.getId(), null, true,
                        false, false );
                    continue;
                }

                // Each member's target comes from its own profile, so members of one group can
                // land in different repositories.
                Repository targetRepository =
                    repositoryRegistry.getRepository( memberProfile.getPromoteTargetRepository() );
                artifactsPromoted.addAll( promoteSingleRepository( memberRepository, targetRepository,
                    getMergedUserProperties( memberStageRepository ) ) );
                getLogger().info( "Promoting repo: " + memberRepository.getId() );
                // A member is dropped only after its promotion returned.
                stagingManager.dropStagingRepository( memberProfile, memberRepository.getId(), null, true, false, false );
            }
            catch ( ProfileMatchNotFoundException e )
            {
                // Every catch logs and lets the loop go on, so one failing member does not stop
                // the others, and the failing member is not dropped.
                getLogger().error(
                    "Failed to promote repository: " + memberRepository.getId() + " its profile could not be found.",
                    e );
            }
            catch ( StagingWorkflowException e )
            {
                getLogger().error( "Exception while promoting repository: " + memberRepository.getId(), e );
            }
            catch ( StagingConfigurationException e )
            {
                getLogger().error( "Exception while promoting repository: " + memberRepository.getId(), e );
            }
            catch ( IOException e )
            {
                getLogger().error( "Exception while promoting repository: " + memberRepository.getId(), e );
            }
            catch ( AccessDeniedException e )
            {
                getLogger().error( "Access Exception promoting repository: " + memberRepository.getId(), e );
            }
            catch ( NoSuchRepositoryException e )
            {
                getLogger().error( "Failed to promote repository: " + memberRepository.getId()
                    + " it could not be found.", e );
            }
        }

        // Holds the artifacts of every member whose promotion returned.
        return artifactsPromoted;
    }

    // Returns the children of the group, including all members of nested group(s)
    private List<Repository> getAllGroupChildren( GroupRepository groupRepository )
    {
        // A set removes repeats when a repository is reached through more than one group.
        HashSet<Repository> repoList = new HashSet<Repository>();

        for ( Repository repository : groupRepository.getMemberRepositories() )
        {
            // Nested groups themselves are included, not only their members.
            repoList.add( repository );
            GroupRepository memberGroup = repository.adaptToFacet( GroupRepository.class );
            if ( memberGroup != null )
            {
                // we have a group, so recurse
                repoList.addAll( getAllGroupChildren( memberGroup ) );
            }
        }

        return new ArrayList<Repository>( repoList );
    }

    // Returns the children Ids of the group, including all members of nested group(s)
    private HashSet<String> getAllGroupChildrenIds( GroupRepository groupRepository )
    {
        // Same walk as getAllGroupChildren, but collecting ids; nested group ids are included too.
        HashSet<String> repoIds = new HashSet<String>();

        for ( Repository repository : groupRepository.getMemberRepositories() )
        {
            repoIds.add( repository.getId() );
            GroupRepository memberGroup = repository.adaptToFacet( GroupRepository.class );
            if ( memberGroup != null )
            {
                // we have a group, so recurse
                repoIds.addAll( getAllGroupChildrenIds( memberGroup ) );
            }
        }

        return repoIds;
    }

    private void notifyViaEmail( List<StagingArtifactItem> stagingItems, final Repository targetRepository )
    {
        try
        {
            // Profile, description and stage record come from the task fields on every call; only
            // the item list and the target vary.
            emailer.sendPromotionComplete( getProfile(), getDescription(), stagingItems, this.stageRepository,
                targetRepository, this.clientInfo );
        }
        catch ( final Throwable t )
        {
            // Any Throwable is caught so a failed email never fails the promotion; the stack trace
            // is logged only when debug logging is on, and otherwise just the message.
            if ( logger.isDebugEnabled() )
            {
                logger.warn( "Could not send notification email", t );
            }
            else
            {
                logger.warn( "Could not send notification email: {}", t.getMessage() );
            }
        }
    }

    private class PromotionItemFilter
        implements WalkerFilter
    {

        /**
         * Leaves out maven-metadata.xml and its .md5 and .sha1 checksums; everything else is
         * processed.
         */
        public boolean shouldProcess( final WalkerContext context, final StorageItem item )
        {
            // filter out maven metadata files
            if ( isMavenMetadataFile( item ) )
            {
                return false;
            }

            return true;
        }

        /**
         * Only top-level dot folders are skipped, since the path must start with "/.": /.index is
         * not entered, but /org/.cache is.
         */
        public boolean shouldProcessRecursively( final WalkerContext context, final StorageCollectionItem coll )
        {
            // exclude all folders starting with '.'
            if ( coll.getPath().startsWith( "/." ) )
            {
                return false;
            }

            return true;
        }

        private boolean isMavenMetadataFile( final StorageItem item )
        {
            final String path = item.getPath();
            // Matched by suffix, so any path ending in these names counts, in any folder.
            if ( path.endsWith( "maven-metadata.xml" )
                || path.endsWith( "maven-metadata.xml.md5" )
                || path.endsWith( "maven-metadata.xml.sha1" ) )
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Shared by all instances and reassigned by each constructor.
     */
    private static PromotionItemFilter promotionItemFilter;

    // the attribute prefix used to pin-point system/user-defined conditions
    private static final String STAGING_ATTRIBUTE_PREFIX = "staging.";

}
