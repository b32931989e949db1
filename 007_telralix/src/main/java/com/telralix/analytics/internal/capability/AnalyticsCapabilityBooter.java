/*
 * Keeps the analytics capability in step with licensing. On boot, on start and on each license
 * change, it either hides the descriptor and makes sure an enabled capability exists, or exposes
 * the descriptor so the capability can be configured by hand. The registry arrives only through
 * boot and is read by the event handler and the helpers, so before boot license events are only
 * logged and setProConfiguration only hides the descriptor. start binds the feature license
 * condition before reading it, and stop releases it. Events are delivered asynchronously, so the
 * handler copies the volatile registry into a local before using it.
 */
package com.telralix.analytics.internal.capability;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.analytics.AnalyticsFeature;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.LicenseChangedEvent;
import com.telralix.nexus.licensing.ext.capability.LicensingConditions;

import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.capability.CapabilityBooterSupport;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles adding, enabling, and disabling of the analytics capability based on license changes.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class AnalyticsCapabilityBooter
    extends CapabilityBooterSupport
    implements Lifecycle, EventAware, EventAware.Asynchronous
{
  /**
   * Null until boot runs, and volatile because the asynchronous event handler reads it from
   * another thread.
   */
  private volatile CapabilityRegistry registry;

  private final Condition licenseIsValid;

  private final AnalyticsCapabilityDescriptor analyticsCapabilityDescriptor;

  private final ApplicationLicense applicationLicense;

  @Autowired
  public AnalyticsCapabilityBooter(final AnalyticsCapabilityDescriptor analyticsCapabilityDescriptorParameter,
                                   final AnalyticsFeature analyticsFeature,
                                   final LicensingConditions licensingConditions,
                                   final ApplicationLicense applicationLicense)
  {
    this.analyticsCapabilityDescriptor = Preconditions.checkNotNull(analyticsCapabilityDescriptorParameter);
    Preconditions.checkNotNull(analyticsFeature);
    // Condition tied to the analytics feature of the license, read through isSatisfied in boot and
    // start.
    this.licenseIsValid = Preconditions.checkNotNull(licensingConditions).licenseIsValid(analyticsFeature);

    this.applicationLicense = applicationLicense;
  }

  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception {
    this.registry = registry;
    // The pro path runs when the license is valid and covers the feature, or when no license is
    // installed at all. For example, an installed but invalid license takes the else branch and
    // exposes the descriptor.
    if ((applicationLicense.isValid() && licenseIsValid.isSatisfied()) || !applicationLicense.isInstalled()) {
      setProConfiguration();
    }
    else {
      analyticsCapabilityDescriptor.setExposed(true);
    }
  }

  @Subscribe
  public void on(final LicenseChangedEvent event) {
    CapabilityRegistry registry = this.registry;
    if (registry == null) {
      log.debug("License valid:{} but booter up", event.isLicenseValid());
    }
    else if ((event.isLicenseInstalled() && event.isLicenseValid()) || !applicationLicense.isInstalled()) {
      setProConfiguration();
    }
    else {
      // there is no analytics reporting when licensing isn't valid, so any existing
      // capability must be removed
      analyticsCapabilityDescriptor.setExposed(true);
      // Removal goes by the found capability's id, and nothing happens when no capability of this
      // type exists.
      Optional.ofNullable(findCapability(registry, AnalyticsCapability.TYPE))
          .map(CapabilityReference::context)
          .map(CapabilityContext::id)
          .ifPresent(registry::removeNonExposed);
    }
  }

  @Override
  public void start() throws Exception {
    // Bound here before isSatisfied is read below, and released in stop.
    licenseIsValid.bind();

    // Repeats the boot decision. If boot has not set the registry yet, only the descriptor's
    // exposure changes.
    if ((applicationLicense.isValid() && licenseIsValid.isSatisfied()) || !applicationLicense.isInstalled()) {
      setProConfiguration();
    }
    else {
      analyticsCapabilityDescriptor.setExposed(true);
    }
  }

  @Override
  public void stop() throws Exception {
    licenseIsValid.release();
  }

  private CapabilityReference setProConfiguration() {
    // The descriptor is hidden whether or not the registry is known yet.
    analyticsCapabilityDescriptor.setExposed(false);
    if (registry == null) {
      return null;
    }
    else
    {
      // An existing capability is re-enabled by its id, and a new one is created only when none is
      // found.
      return findExisting()
          .map(CapabilityReference::context)
          .map(CapabilityContext::id)
          .map(registry::enable)
          .orElseGet(this::addCapability);
    }
  }

  @Nullable
  private CapabilityReference addCapability() {
    try {
      // The new capability is added with submitAnalytics set to true. Any exception is logged at
      // debug and the method returns null, so callers see no failure.
      maybeAddCapability(registry, AnalyticsCapability.TYPE, true, "Automatically Created",
          Collections.singletonMap("submitAnalytics", String.valueOf(true)));
      return findCapability(registry, AnalyticsCapability.TYPE);
    } catch (Exception e) {
      log.debug("Failed to add analytics capability", e);
    }
    return null;
  }

  private Optional<CapabilityReference> findExisting() {
    return Optional.ofNullable(findCapability(registry, AnalyticsCapability.TYPE));
  }
}
