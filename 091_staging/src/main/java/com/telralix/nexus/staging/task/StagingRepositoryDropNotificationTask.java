/*
 * Sends the "dropped" email for a staging repository as a background scheduler task, following the
 * same pattern as the close notification but without an artifact list. Each lookup yields a fresh
 * instance, and the caller sets the profile, description, staged repository and client info. When
 * the task runs, doRun passes those four values to the emailer's drop method, and none of them is
 * checked for null first.
 */
package com.telralix.nexus.staging.task;

import com.telralix.nexus.staging.email.StagingEmailer;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

@Component( role = SchedulerTask.class, hint = "StagingRepositoryDropNotificationTask", instantiationStrategy = "per-lookup" )
public class StagingRepositoryDropNotificationTask
    extends AbstractNexusTask<Object>
{
    @Requirement
    private StagingEmailer emailer;

    private CProfile profile;

    private String description;

    private CStageRepository stagedRepository;

    private ClientInfo clientInfo;

    public CProfile getProfile()
    {
        return profile;
    }

    public void setProfile( final CProfile profile )
    {
        this.profile = profile;
    }

    public void setDescription( final String description )
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setClientInfo( final ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // The description is read through its public getter here, and that getter returns the same
        // field the setter wrote.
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
        // This depends on setStagedRepository having been called, because a null repository makes
        // this line throw.
        return "Notifying users about completion of staged repository " + stagedRepository.getName();
    }

    /**
     * This setter appears after the task methods, but it is the only way stagedRepository gets a
     * value.
     */
    public void setStagedRepository( final CStageRepository stagedRepository )
    {
        this.stagedRepository = stagedRepository;
    }
}
