/*
 * Repository event that keeps a profile id, final and fixed at construction, next to the
 * repository id that the base class already holds.
 */
package com.telralix.nexus.staging;

public class StagingRepositoryCreatedEvent
    extends AbstractStagingRepositoryEvent
{
    private final String profileId;

    public StagingRepositoryCreatedEvent( StagingRepositoryManager stagingRepositoryManager, String repositoryId,
                                          String profileId )
    {
        super( stagingRepositoryManager, repositoryId );
        this.profileId = profileId;
    }

    public String getProfileId()
    {
        return profileId;
    }    
}
