/*
 * Adds the affected staging profile to the sender-bearing base event. Both values are null-checked
 * in the constructor chain, so getProfile never returns null.
 */
package com.telralix.nexus.staging.events;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Base staging profile event.
 */
public abstract class AbstractStagingProfileEvent
    extends AbstractStagingEvent
{
  private final CProfile profile;

  protected AbstractStagingProfileEvent(final StagingManager sender, final CProfile profile) {
    super(sender);
    this.profile = Preconditions.checkNotNull(profile);
  }

  public CProfile getProfile() {
    return profile;
  }
}
