/*
 * Scheduler task that mails a dropped notice for one staging repository through StagingEmailer,
 * passing the profile, description, stage record and client info set on it beforehand. No
 * repository is walked, so this mail carries no artifact list, unlike the staging-complete task.
 */
package com.telralix.nexus.staging.email;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * Notification of dropped (deleted) staged repositories.
 */
@Component( role = SchedulerTask.class, hint = "StagingDropNotificationTask", instantiationStrategy = "per-lookup" )
public class StagingDropNotificationTask
    extends AbstractNexusTask<Object>
{

    @Requirement
    private StagingEmailer emailer;

    private CProfile profile;

    private String description;

    /**
     * This is the stage record of the dropped repository. It is set by the setter at the end of
     * the class, and its name also goes into the task message.
     */
    private CStageRepository stagedRepository;

    private ClientInfo clientInfo;

    public CProfile getProfile()
    {
        return profile;
    }

    public void setProfile( CProfile profile )
    {
        this.profile = profile;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setClientInfo( ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // Any field left unset is passed to the emailer as null.
        emailer.sendDropped( profile, getDescription(), stagedRepository, clientInfo );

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
        // The stage record must be set before this is called, since its name is read here.
        return "Notifying users about completion of staged repository " + stagedRepository.getName();
    }

    public void setStagedRepository( CStageRepository stagedRepository )
    {
        this.stagedRepository = stagedRepository;
    }
}
