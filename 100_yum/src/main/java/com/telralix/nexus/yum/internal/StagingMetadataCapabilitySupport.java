/*
 * Shared base for the two staging metadata capabilities. It holds the injected registries and
 * event bus, ties event subscription to the capability lifecycle, and supplies the activation
 * condition, validity condition and description. Activation depends on a valid license for the
 * staging feature, and validity depends on the profile named by the subclass's getProfileId still
 * existing. Subclasses supply createConfig, getProfileId and event handlers, and use
 * capabilityRegistry() and yumRegistry() to act on events.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.staging.internal.StagingFeature;
import com.telralix.nexus.staging.support.capability.StagingConditions;

import javax.inject.Inject;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.yum.YumRegistry;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * ConfigT is the typed configuration that each subclass builds in createConfig.
 */
public abstract class StagingMetadataCapabilitySupport<ConfigT>
    extends CapabilitySupport<ConfigT>
{
  private static final Messages messages = I18N.create(Messages.class);

  private final EventBus eventBus;

  private final CapabilityRegistry capabilityRegistry;

  private final YumRegistry yumRegistry;

  private final StagingFeature stagingFeature;

  private final StagingConditions stagingConditions;

  @Inject
  public StagingMetadataCapabilitySupport(
      final EventBus eventBus,
      final CapabilityRegistry capabilityRegistry,
      final YumRegistry yumRegistry,
      final StagingFeature stagingFeature,
      final StagingConditions stagingConditions)
  {
    // Each dependency is checked for null here, so a missing one fails at construction with a
    // NullPointerException rather than later inside an event handler.
    this.eventBus = Preconditions.checkNotNull(eventBus);
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    this.yumRegistry = Preconditions.checkNotNull(yumRegistry);
    this.stagingFeature = Preconditions.checkNotNull(stagingFeature);
    this.stagingConditions = Preconditions.checkNotNull(stagingConditions);
  }

  @Override
  protected void onActivate(final ConfigT config)
      throws Exception
  {
    // Subscribing on activate and unsubscribing on passivate confines subclass handlers to the
    // period when the capability is active.
    eventBus.register(this);
  }

  @Override
  protected void onPassivate(final ConfigT config)
      throws Exception
  {
    eventBus.unregister(this);
  }

  @Override
  public Condition activationCondition() {
    return licensingConditions().licenseIsValid(stagingFeature);
  }

  @Override
  public Condition validityCondition() {
    // The profile id is supplied through a callback instead of being read once, so the condition
    // follows whatever the current configuration holds; it is null before configuration.
    return stagingConditions.profileExists(new StagingConditions.ProfileId() {
      @Override
      public String get() {
        return getProfileId();
      }
    });
  }

  @Override
  protected String renderDescription()
      throws Exception
  {
    // For example, profile p1 gives "Profile: p1". Before configuration the id is null, and %s
    // renders it as "null".
    return messages.description(getProfileId());
  }

  public CapabilityRegistry capabilityRegistry() {
    return capabilityRegistry;
  }

  public YumRegistry yumRegistry() {
    return yumRegistry;
  }

  /**
   * Package-private hook; both subclasses return null until they are configured.
   */
  abstract String getProfileId();

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Profile: %s")
    String description(String profileId);
  }

}
