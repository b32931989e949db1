/*
 * Profile event of the removed kind; it keeps no state beyond the sender and profile held by the
 * base class.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

public class StagingProfileRemovedEvent
    extends AbstractStagingProfileEvent
{

    public StagingProfileRemovedEvent( StagingManager eventSender, CProfile profile )
    {
        super( eventSender, profile );
    }

}
