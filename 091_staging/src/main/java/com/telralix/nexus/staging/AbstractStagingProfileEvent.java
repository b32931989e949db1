/*
 * Base application event sent by a StagingManager that carries the staging profile it concerns,
 * set once in the constructor and read through the getter.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

import org.sonatype.plexus.appevents.AbstractEvent;

public abstract class AbstractStagingProfileEvent
    extends AbstractEvent<StagingManager>
{
    private CProfile profile;

    public AbstractStagingProfileEvent( StagingManager eventSender, CProfile profile )
    {
        super( eventSender );
        this.profile = profile;
    }

    public CProfile getProfile()
    {
        return profile;
    }
}
