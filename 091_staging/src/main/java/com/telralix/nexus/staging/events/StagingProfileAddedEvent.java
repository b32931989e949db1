package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Event to notify that a staging profile was added.
 */
public class StagingProfileAddedEvent
    extends AbstractStagingProfileEvent
{
  public StagingProfileAddedEvent(final StagingManager sender, final CProfile profile) {
    super(sender, profile);
  }
}
