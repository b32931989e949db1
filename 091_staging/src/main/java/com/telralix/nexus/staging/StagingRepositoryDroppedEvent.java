/*
 * Repository event that keeps a profile id, final and fixed at construction, next to the
 * repository id that the base class already holds.
 */
package com.telralix.nexus.staging;

public class StagingRepositoryDroppedEvent
    extends AbstractStagingRepositoryEvent
{
    private final String profileId;

    public StagingRepositoryDroppedEvent( StagingRepositoryManager stagingRepositoryManager, String repositoryId,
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
