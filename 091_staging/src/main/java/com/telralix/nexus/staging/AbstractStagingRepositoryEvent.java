/*
 * Base application event sent by a StagingRepositoryManager that carries the id of the staging
 * repository it concerns; the created and dropped events extend it with a profile id.
 */
package com.telralix.nexus.staging;

import org.sonatype.plexus.appevents.AbstractEvent;

public class AbstractStagingRepositoryEvent
    extends AbstractEvent<StagingRepositoryManager>
{
    private String repositoryId;
    
    public AbstractStagingRepositoryEvent( StagingRepositoryManager stagingRepositoryManager, String repositoryId )
    {
        super( stagingRepositoryManager );
        this.repositoryId = repositoryId;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }
}
