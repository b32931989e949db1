/*
 * Scheduler task that sends one promotion-complete mail for each notification item once
 * repositories have been promoted into a group. Each item bundles a live repository, its stage
 * record and its profile. doRun walks that repository from the root through the shared walker and
 * collects its non-generated files into a flat list. It then passes the list to StagingEmailer
 * together with the item's record and profile, the target group, the description and the client
 * info. All inputs arrive through setters before the task runs, and each lookup yields a fresh
 * instance.
 */
package com.telralix.nexus.staging.promotion;

import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.email.EmailWalkerFilter;
import com.telralix.nexus.staging.email.FlatArtifactListRepositoryWalkerProcessor;
import com.telralix.nexus.staging.email.StagingArtifactItem;
import com.telralix.nexus.staging.email.StagingEmailer;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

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
 * Notify that target group has been populated.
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
     * Holds one entry for each repository to report on. It must be set before doRun, and an empty
     * list sends no mail.
     */
    private List<RepositoryPromotionNotificationItem> repoNotificationItems;

    private CStageRepository targetStageGroupRepository;

    /**
     * The group named in every mail; the same instance is passed for each item.
     */
    private GroupRepository targetGroupRepository;

    private ClientInfo clientInfo;

    @Override
    protected Object doRun()
        throws Exception
    {
        // Items are handled in list order, with one walk and one mail each. Nothing here catches
        // exceptions, so a failure on one item stops the items after it.
        for ( RepositoryPromotionNotificationItem repoNotificationItem : repoNotificationItems )
        {

            List<StagingArtifactItem> items = getRepositoryContents( repoNotificationItem.repository );

            // Each mail uses the item's own profile and stage record, but the description, group
            // and client info are shared by all mails.
            emailer.sendPromotionComplete( repoNotificationItem.profile, description, items,
                                           repoNotificationItem.cStageRepository, targetGroupRepository, clientInfo );

        }
        return null;
    }

    @Override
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
        return "Promoting Staged repositories: " + repositoryIds + "') into staging group " + " ID='"
            + stagingGroupId + "'.";
    }

    /**
     * Returns a flat artifact list for the specified repo, suitable for amendment into the notification email. It
     * underlying walker will exclude any repository-generated files, such as maven metadata and hash files.
     * 
     * @return listing of artifacts contained in specified repo
     */
    private List<StagingArtifactItem> getRepositoryContents( Repository repository )
    {

        // Each call gets a new processor, so every repository has its own list instead of one list
        // building up across items.
        FlatArtifactListRepositoryWalkerProcessor processor = new FlatArtifactListRepositoryWalkerProcessor();

        // The walk uses a root request and EmailWalkerFilter, the same setup as the
        // single-repository staging notice.
        WalkerContext context =
            new DefaultWalkerContext( repository, new ResourceStoreRequest( "/" ), new EmailWalkerFilter() );
        context.getProcessors().add( processor );

        walker.walk( context );

        return processor.getArtifacts();

    }

    public void setClientInfo( ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * The reference is kept as given, not copied, so changes the caller makes before the run are
     * seen.
     */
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
     * Simple class for wrapping promoted and staging repositories, for unification during group notification
     */
    public static class RepositoryPromotionNotificationItem
    {
        private Repository repository;

        private CStageRepository cStageRepository;

        private CProfile profile;

        /**
         * Stores the three references as given, with no null checks.
         */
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
         * Returns {@code true} if this is repository of a Group-style staging, {@code false} otherwise.
         */
        public boolean isGroup()
        {
            // Compares the profile's mode string with the name of the GROUP constant. A null mode
            // gives false, and a null profile throws a NullPointerException.
            return AcceptMode.GROUP.name().equals( profile.getMode() );
        }
    }
}
