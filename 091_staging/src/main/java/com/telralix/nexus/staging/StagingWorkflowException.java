/*
 * Abstract base for staging workflow failures. It stores the profile and repository id in final
 * fields next to the message, and subclasses choose the message text.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

public abstract class StagingWorkflowException
    extends Exception
{
    private static final long serialVersionUID = 184376523669832132L;

    private final CProfile profile;

    private final String repositoryId;

    public StagingWorkflowException( String message, CProfile profile, String repositoryId )
    {
        super( message );

        this.profile = profile;

        this.repositoryId = repositoryId;
    }

    public CProfile getProfile()
    {
        return profile;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }
}
