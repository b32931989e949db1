/*
 * Concrete event carrying the sender and the removed profile. It adds no state beyond the profile
 * base event.
 */
package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Event to notify staging profile removal.
 */
public class StagingProfileRemovedEvent
    extends AbstractStagingProfileEvent
{
  public StagingProfileRemovedEvent(final StagingManager sender, final CProfile profile) {
    super(sender, profile);
  }
}
