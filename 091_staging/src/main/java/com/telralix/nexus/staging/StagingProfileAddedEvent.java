/*
 * Profile event of the added kind; it keeps no state beyond the sender and profile held by the
 * base class.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

public class StagingProfileAddedEvent
    extends AbstractStagingProfileEvent
{

    public StagingProfileAddedEvent( StagingManager eventSender, CProfile profile )
    {
        super( eventSender, profile );
    }

}
