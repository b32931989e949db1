/*
 * Sends the "staging complete" email for a closed staging repository as a background scheduler
 * task. Because the component is created per lookup, each caller gets its own instance and fills
 * it through the five setters before submitting it. When the task runs, doRun hands the profile,
 * description, artifact list, repository and client info to the injected emailer in one call. None
 * of these values are checked first, so any setter left uncalled passes null on to the emailer.
 */
package com.telralix.nexus.staging.task;

import com.telralix.nexus.staging.email.StagingEmailer;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.task.processor.StagingArtifactItem;

import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

@Component( role = SchedulerTask.class, hint = "StagingRepositoryCloseNotificationTask", instantiationStrategy = "per-lookup" )
public class StagingRepositoryCloseNotificationTask
    extends AbstractNexusTask<Object>
{
    @Requirement
    private StagingEmailer emailer;

    /**
     * This must be set before getMessage is called, because getMessage reads its name and fails
     * with a NullPointerException if it is null.
     */
    private CStageRepository stageRepository;

    private CProfile profile;

    private String description;

    private ClientInfo clientInfo;

    /**
     * The list reference is stored as given, and the emailer receives this same list when the task
     * runs.
     */
    private List<StagingArtifactItem> artifactItems;

    public void setProfile( final CProfile profile )
    {
        this.profile = profile;
    }

    public void setDescription( final String description )
    {
        this.description = description;
    }

    public void setStageRepository( final CStageRepository stageRepository )
    {
        this.stageRepository = stageRepository;
    }

    public void setClientInfo( final ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    public void setArtifactItems( final List<StagingArtifactItem> artifactItems )
    {
        this.artifactItems = artifactItems;
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // All the collected state is forwarded in one call, and the task produces no result of its
        // own.
        emailer.sendStagingComplete( profile, description, artifactItems, stageRepository, clientInfo );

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
        return "Staging Notification";
    }

    @Override
    public String getMessage()
    {
        // For example, a repository named "abc-001" gives "Notifying users about completion of
        // staged repository abc-001".
        return "Notifying users about completion of staged repository " + stageRepository.getName();
    }
}
