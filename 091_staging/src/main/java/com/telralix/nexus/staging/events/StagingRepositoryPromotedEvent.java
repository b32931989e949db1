package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Event that notifies that a closed staging repository was promoted.
 */
public class StagingRepositoryPromotedEvent
    extends AbstractStagingRepositoryEvent
{
  public StagingRepositoryPromotedEvent(final StagingManager sender, final CProfile profile,
      final String repositoryId)
  {
    super(sender, profile, repositoryId);
  }
}
