package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Event that notifies that a new staging repository was created.
 *
 * @see #isExplicitCreation()
 * @see StagingRepositoryClosedEvent staging event notifying about an closed repository.
 */
public class StagingRepositoryCreatedEvent
    extends AbstractStagingRepositoryEvent
{
  /**
   * Taken as given with no checks. False marks a repository created implicitly by the system
   * rather than by a user or client request.
   */
  private final boolean explicit;

  public StagingRepositoryCreatedEvent(final StagingManager sender, final CProfile profile,
      final String repositoryId, final boolean explicit)
  {
    super(sender, profile, repositoryId);
    this.explicit = explicit;
  }

  /**
   * Returns if created triggered explicitly (by user action or by client) or implicitly (by system, automatically by
   * an action like bulk auto-close of staging repositories).
   */
  public boolean isExplicitCreation() {
    return explicit;
  }
}
