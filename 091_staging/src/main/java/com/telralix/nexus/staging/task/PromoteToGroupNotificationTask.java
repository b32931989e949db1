/*
 * Sends a promotion-complete email for each staged repository that was promoted into a group.
 * Callers fill the task through its setters before it runs: the notification items, the shared
 * description, the target group repository and the client info. doRun walks each item's repository
 * from the root with an email filter and collects a flat artifact list. It hands that list to the
 * emailer together with the item's profile and stage record. The nested item class bundles one
 * repository with its stage record and profile.
 */
package com.telralix.nexus.staging.task;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.email.EmailWalkerFilter;
import com.telralix.nexus.staging.email.StagingEmailer;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.task.processor.FlatArtifactListRepositoryWalkerProcessor;
import com.telralix.nexus.staging.task.processor.StagingArtifactItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * Per-lookup instantiation gives every lookup a fresh task, so state set through the setters is
 * not shared between runs.
 */
@Component( role = SchedulerTask.class, hint = "PromoteToGroupNotificationTask", instantiationStrategy = "per-lookup" )
public class PromoteToGroupNotificationTask
    extends AbstractNexusTask<Object>
{
    @Requirement
    private StagingEmailer emailer;

    @Requirement
    private Walker walker;

    private String description;

    /**
     * Must be set before run, because doRun iterates it directly.
     */
    private List<RepositoryPromotionNotificationItem> repoNotificationItems;

    private CStageRepository targetStageGroupRepository;

    /**
     * Passed as the target of every email, whatever the item.
     */
    private GroupRepository targetGroupRepository;

    private ClientInfo clientInfo;

    // Sends a promotion notification for every repository that was promoted into the group.
    @Override
    protected Object doRun()
        throws Exception
    {
        for ( RepositoryPromotionNotificationItem repoNotificationItem : this.repoNotificationItems )
        {
            // Contents are read per item, so each email lists only that repository's artifacts.
            List<StagingArtifactItem> items = this.getRepositoryContents( repoNotificationItem.repository );

            // Emails are sent one after another; an exception from the emailer ends the loop, and
            // the remaining items get no email.
            this.emailer.sendPromotionComplete( repoNotificationItem.profile, description, items,
                repoNotificationItem.cStageRepository, this.targetGroupRepository, this.clientInfo );
        }

        return null;
    }

    public boolean isExposed()
    {
        return false;
    }

    @Override
    protected String getAction()
    {
        return "Promote to Group";
    }

    @Override
    public String getMessage()
    {
        List<String> repositoryIds = new ArrayList<String>();
        String stagingGroupId = null;
        return "Promoting Staged repositories: " + repositoryIds
            + "') into staging group " + " ID='" + stagingGroupId + "'.";
    }

    /**
     * Builds a fresh processor and context on each call, walks the whole repository from "/" with
     * EmailWalkerFilter choosing which items are visited, and returns what the processor
     * collected.
     */
    private List<StagingArtifactItem> getRepositoryContents( Repository repository )
    {
        FlatArtifactListRepositoryWalkerProcessor flatArtifactListRepositoryWalkerProcessor =
            new FlatArtifactListRepositoryWalkerProcessor();

        WalkerContext ctx =
            new DefaultWalkerContext( repository, new ResourceStoreRequest( "/" ), new EmailWalkerFilter() );

        ctx.getProcessors().add( flatArtifactListRepositoryWalkerProcessor );
        // The processor must be registered before this walk, or it sees no items and the returned
        // list stays empty.
        walker.walk( ctx );

        return flatArtifactListRepositoryWalkerProcessor.getArtifacts();
    }

    public void setClientInfo( ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setRepoNotificationItems( List<RepositoryPromotionNotificationItem> repoNotificationItems )
    {
        this.repoNotificationItems = repoNotificationItems;
    }

    public CStageRepository getTargetStageGroupRepository()
    {
        return targetStageGroupRepository;
    }

    public void setTargetStageGroupRepository( CStageRepository targetStageGroupRepository )
    {
        this.targetStageGroupRepository = targetStageGroupRepository;
    }

    public GroupRepository getTargetGroupRepository()
    {
        return targetGroupRepository;
    }

    public void setTargetGroupRepository( GroupRepository targetGroupRepository )
    {
        this.targetGroupRepository = targetGroupRepository;
    }

    /**
     * Holds one promoted repository together with its stage record and profile; doRun reads the
     * fields directly instead of through the getters.
     */
    public static class RepositoryPromotionNotificationItem
    {
        private Repository repository;

        private CStageRepository cStageRepository;

        private CProfile profile;

        public RepositoryPromotionNotificationItem( Repository repository, CStageRepository cStageRepository,
                                                    CProfile profile )
        {
            this.repository = repository;
            this.cStageRepository = cStageRepository;
            this.profile = profile;
        }

        public Repository getRepository()
        {
            return repository;
        }

        public CStageRepository getCStageRepository()
        {
            return cStageRepository;
        }

        public CProfile getProfile()
        {
            return profile;
        }

        /**
         * True when the profile's mode string equals "GROUP", the name of AcceptMode.GROUP; a null
         * mode gives false.
         */
        public boolean isGroup()
        {
            return AcceptMode.GROUP.name().equals( profile.getMode() );
        }
    }
}
