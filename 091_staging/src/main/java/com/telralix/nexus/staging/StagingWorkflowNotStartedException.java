/*
 * Workflow exception for staging that has not started yet. The default message names only the
 * profile id, which must be non-null; the repository id is still stored for getRepositoryId.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

public class StagingWorkflowNotStartedException
    extends StagingWorkflowException
{
    private static final long serialVersionUID = 1159556054908178125L;

    public StagingWorkflowNotStartedException( CProfile profile, String repositoryId )
    {
        super( "Staging of Repository within profile ID='" + profile.getId() + "' is not yet started!", profile,
            repositoryId );
    }

    public StagingWorkflowNotStartedException( String message, CProfile profile, String repositoryId )
    {
        super( message, profile, repositoryId );
    }
}
