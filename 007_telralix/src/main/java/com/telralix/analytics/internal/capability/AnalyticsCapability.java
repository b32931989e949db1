/*
 * Defines the prototype-scoped capability that the capability framework creates for the
 * analytics-configuration type. It builds its typed configuration from stored properties together
 * with the application license. Its description text follows whether its context is active, and it
 * activates only while the server is active, no duplicate of the type exists and the framework's
 * update condition allows it.
 */
package com.telralix.analytics.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Capability that is added when licensing feature
 * {@code AnalyticsFeature} is matched
 */
@Component("analytics-configuration")
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AnalyticsCapability
    extends CapabilitySupport<AnalyticsCapabilityConfiguration>
{
  /**
   * The same string serves as the component name and the descriptor qualifier, and TYPE wraps it
   * for the lookups the booter makes.
   */
  public static final String TYPE_ID = "analytics-configuration";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private final ApplicationLicense applicationLicense;

  @Autowired
  public AnalyticsCapability(final ApplicationLicense applicationLicense) {
    this.applicationLicense = Preconditions.checkNotNull(applicationLicense);
  }

  @Override
  protected AnalyticsCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new AnalyticsCapabilityConfiguration(applicationLicense, properties);
  }

  @Nullable
  @Override
  protected String renderDescription() {
    // The description reflects the context's active state, not the submitAnalytics setting.
    if (context().isActive()) {
      return AnalyticsCapabilityDescriptor.messages.enabled();
    }
    else {
      return AnalyticsCapabilityDescriptor.messages.disabled();
    }
  }
  @Override
  public Condition activationCondition() {
    // All three conditions must be satisfied together for the capability to activate.
    return conditions().logical().and(new Condition[]{
        conditions().nexus().active(),
        conditions().capabilities().capabilityHasNoDuplicates(),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    });
  }

  /**
   * True when either the stored flag is set or the license is valid. The configuration constructor
   * already ORs in license validity at creation, so this second check also covers a license that
   * became valid after the configuration was built.
   */
  public boolean isSubmitEnabled() {
    return (getConfig().isSubmitAnalytics() || applicationLicense.isValid());
  }
}
