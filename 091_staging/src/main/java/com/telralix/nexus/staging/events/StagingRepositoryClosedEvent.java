package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Event that notifies that a staging repository we knew of was closed.
 */
public class StagingRepositoryClosedEvent
    extends AbstractStagingRepositoryEvent
{
  /**
   * Sender, profile and repository id are all required, and any null throws a
   * NullPointerException.
   */
  public StagingRepositoryClosedEvent(final StagingManager sender, final CProfile profile,
      final String repositoryId)
  {
    super(sender, profile, repositoryId);
  }
}
