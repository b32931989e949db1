/*
 * Ties the Crowd capability's lifecycle to CrowdImpl: activation starts it, passivation stops it,
 * and the description reports whether the realm is active and which server URL is configured.
 * Activation needs all four conditions in activationCondition to hold at once.
 */
package com.telralix.nexus.crowd.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.crowd.CrowdFeature;
import com.telralix.nexus.crowd.CrowdConfiguration;
import com.telralix.nexus.crowd.internal.CrowdImpl;
import com.telralix.nexus.fips.conditions.FipsConditions;
import com.telralix.nexus.licensing.ext.capability.LicensingConditions;

import jakarta.inject.Inject;

import java.util.Map;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.Condition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each capability instance its own object; the component name is the same
 * string as the descriptor's TYPE_ID.
 */
@Component("crowd")
@ConditionalOnEdition(pro = true)
@Scope("prototype")
public class CrowdCapability
    extends CapabilitySupport<CrowdConfiguration>
{
  private static final Messages messages =  I18N.create(Messages.class);

  private final LicensingConditions licensingConditions;
  private final CrowdFeature crowdFeature;
  private final CrowdImpl crowd;
  private final FipsConditions fipsConditions;

  @Inject
  public CrowdCapability(final LicensingConditions licensingConditions,
                         final CrowdFeature crowdFeature,
                         final CrowdImpl crowd, 
                         final FipsConditions fipsConditions) {
    this.licensingConditions = Preconditions.checkNotNull(licensingConditions);
    this.crowdFeature = Preconditions.checkNotNull(crowdFeature);
    this.crowd = Preconditions.checkNotNull(crowd);
    this.fipsConditions = Preconditions.checkNotNull(fipsConditions);
  }

  @Override
  protected CrowdConfiguration createConfig(final Map<String, String> properties) {
    // Unlike the descriptor's createConfig, this one hands the configuration both the secrets
    // service and the secrets store.
    return new CrowdConfiguration(properties, secretsService(), secretsStore());
  }
  
  @Override
  public Condition activationCondition() {
    // All must hold together: the repository manager is active, the license is valid for the Crowd
    // feature, FIPS is not enabled for it, and the passivateCapabilityDuringUpdate condition is
    // met.
    return conditions().logical().and(
        conditions().nexus().active(),
        licensingConditions.licenseIsValid(crowdFeature),
        fipsConditions.fipsIsNotEnabled(crowdFeature),
        conditions().capabilities().passivateCapabilityDuringUpdate());
  }

  @Override
  public void onActivate() throws Exception {
    crowd.start();
  }

  @Override
  public void onPassivate() throws Exception {
    crowd.stop();
  }

  @Override
  public String renderDescription() throws Exception {
    // An inactive capability never queries CrowdImpl; an active one with an active realm renders
    // "Realm active, Server: " followed by the configured URL.
    if (context().isActive()) {
      String realmState = crowd.isRealmActive() ? messages.active() : messages.inactive();
      return messages.description(realmState, crowd.configuration().getCrowdServerUrl());
    }
    else {
      return messages.disabledDescription();
    }
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("active")
    String active();

    @DefaultMessage("inactive")
    String inactive();

    @DefaultMessage("Realm %s, Server: %s")
    String description(String realmState, String crowdServerUrl);

    @DefaultMessage("Crowd disabled")
    String disabledDescription();
  }
}
