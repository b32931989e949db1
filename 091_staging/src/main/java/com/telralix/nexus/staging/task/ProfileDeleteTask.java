/*
 * Scheduler task that removes the repositories of one staging profile by handing the profile to
 * the staging manager. The profile must be set before the task runs, since both getMessage and
 * doRun read it.
 */
package com.telralix.nexus.staging.task;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * A new instance per lookup keeps each task's profile separate.
 */
@Component( role = SchedulerTask.class, hint = "ProfileDeleteTask", instantiationStrategy = "per-lookup" )
public class ProfileDeleteTask
    extends AbstractNexusTask<Object>
{

    @Requirement
    private StagingManager stagingManager;

    private CProfile profile;

    public CProfile getProfile()
    {
        return profile;
    }

    public void setProfile( CProfile profile )
    {
        this.profile = profile;
    }

    public boolean isExposed()
    {
        return false;
    }

    @Override
    protected String getAction()
    {
        return "Delete Profile";
    }

    @Override
    public String getMessage()
    {
        return "Deleting Profile ID='" + getProfile().getId() + "'.";
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // The task has no result of its own, so it returns null after the manager call.
        stagingManager.dropProfileRepositories( getProfile() );
        return null;
    }

}
