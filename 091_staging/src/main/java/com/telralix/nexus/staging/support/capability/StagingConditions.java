/*
 * Builds capability conditions that are satisfied while a given staging profile exists.
 * profileExists wraps an id supplier in an inner condition that, once bound, registers on the
 * event bus, checks at once, and checks again on every profile added or removed event, until
 * release unregisters it. Each check reads the id afresh and asks the shared staging configuration
 * for that profile, so the state follows both a changing id and the stored profiles.
 */
package com.telralix.nexus.staging.support.capability;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.events.StagingProfileAddedEvent;
import com.telralix.nexus.staging.events.StagingProfileRemovedEvent;
import com.telralix.nexus.staging.persist.StagingConfiguration;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.support.condition.ConditionSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Capability conditions about staging.
 */
@Named
@Singleton
public class StagingConditions
{
  /**
   * Shared by every condition this class creates; each one registers itself here while bound.
   */
  private final EventBus eventBus;

  private final StagingConfiguration stagingConfiguration;

  @Inject
  public StagingConditions(final EventBus eventBus, final StagingConfiguration stagingConfiguration) {
    this.eventBus = checkNotNull(eventBus);
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
  }

  /**
   * Satisfied while a staging profile with the id exists; checked again when profiles are added or
   * removed.
   */
  public Condition profileExists(final ProfileId profileId) {
    // A null supplier fails here at creation, not later at bind time.
    return new ProfileExistsCondition(checkNotNull(profileId));
  }

  /**
   * Supplies the id of the profile, read each time the condition is checked.
   */
  public interface ProfileId
  {
    String get();
  }

  private class ProfileExistsCondition
      extends ConditionSupport
  {
    private final ProfileId profileId;

    ProfileExistsCondition(final ProfileId profileId) {
      // The boolean handed up is the state the condition holds until doBind runs its first check.
      super(eventBus, false);
      this.profileId = profileId;
    }

    @Override
    protected void doBind() {
      // Registering before checking means a profile change that lands between the two still
      // triggers a later check instead of being lost.
      eventBus.register(this);
      check();
    }

    @Override
    protected void doRelease() {
      // After this no add or remove event reaches the condition, so its last state stays until it
      // is bound again.
      eventBus.unregister(this);
    }

    @Subscribe
    public void on(final StagingProfileAddedEvent event) {
      check();
    }

    @Subscribe
    public void on(final StagingProfileRemovedEvent event) {
      check();
    }

    private void check() {
      String id = profileId.get();
      // A null id is unsatisfied without any lookup. For example, id "p1" with no stored profile
      // sets false, and a later add event for that profile sets true on the next check.
      setSatisfied(id != null && stagingConfiguration.readProfile(id) != null);
    }

    @Override
    public String explainSatisfied() {
      // The id is read again here, so the message names the current id, which may differ from the
      // one last checked.
      return "Staging profile '" + profileId.get() + "' exists";
    }

    @Override
    public String explainUnsatisfied() {
      return "Staging profile '" + profileId.get() + "' does not exist";
    }
  }
}
