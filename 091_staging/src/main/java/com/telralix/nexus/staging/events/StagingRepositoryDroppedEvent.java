package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Event that notifies that an existing staging repository we knew of was dropped.
 */
public class StagingRepositoryDroppedEvent
    extends AbstractStagingRepositoryEvent
{
  /**
   * Takes the same required arguments as the closed event. Only the event type tells listeners the
   * repository was dropped.
   */
  public StagingRepositoryDroppedEvent(final StagingManager sender, final CProfile profile,
      final String repositoryId)
  {
    super(sender, profile, repositoryId);
  }
}
