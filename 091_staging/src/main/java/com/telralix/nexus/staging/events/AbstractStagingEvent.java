/*
 * Root of the staging event hierarchy. Every event carries the StagingManager that sent it, and a
 * null sender is rejected when the event is built.
 */
package com.telralix.nexus.staging.events;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.StagingManager;

import org.sonatype.plexus.appevents.AbstractEvent;

/**
 * Base class for events coming from {@link StagingManager}.
 */
public abstract class AbstractStagingEvent
    extends AbstractEvent<StagingManager>
{
  protected AbstractStagingEvent(final StagingManager sender) {
    super(Preconditions.checkNotNull(sender));
  }
}
