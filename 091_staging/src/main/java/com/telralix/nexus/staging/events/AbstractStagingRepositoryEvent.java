/*
 * Extends the profile event with the ID of the staging repository involved. Sender, profile and
 * repository ID are each null-checked in the constructor chain, so subclasses always get all
 * three.
 */
package com.telralix.nexus.staging.events;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Base staging repository event.
 */
public abstract class AbstractStagingRepositoryEvent
    extends AbstractStagingProfileEvent
{
  private final String repositoryId;

  protected AbstractStagingRepositoryEvent(final StagingManager sender, final CProfile profile,
      final String repositoryId)
  {
    super(sender, profile);
    this.repositoryId = Preconditions.checkNotNull(repositoryId);
  }

  public String getRepositoryId() {
    return repositoryId;
  }
}
