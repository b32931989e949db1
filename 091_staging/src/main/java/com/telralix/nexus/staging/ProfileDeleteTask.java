/*
 * Scheduler task that drops the repositories of one staging profile by handing that profile to the
 * staging manager. Each lookup yields a fresh instance, so the caller must set the profile through
 * the setter before the task runs or its message is read.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * Delete Profiled repositories from the system (drop).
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

    @Override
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
        // The profile's id is read here, so with no profile set this throws a
        // NullPointerException.
        return "Deleting Profile ID='" + getProfile().getId() + "'.";
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // The whole drop is delegated to the manager, and no result is returned.
        stagingManager.dropProfileRepositories( getProfile() );
        return null;
    }
}
