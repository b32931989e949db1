/*
 * Ties the lifecycle of the user token store and service to a Nexus capability. Activation starts
 * the store and then the service, and passivation stops them in reverse order, so the service
 * starts after the store and stops before it. activationCondition requires a valid license for the
 * user token feature, and it passivates the capability while the capability is being updated.
 * While active, the description shows the service's record count and the status comes from a
 * Velocity template; while inactive, both return null.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.capability.CapabilitySupport;
import com.telralix.nexus.pluginkit.support.capability.TemplateParameters;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link UserTokenCapability} capability.
 *
 */
@Named("usertoken")
public class UserTokenCapability
    extends CapabilitySupport<UserTokenCapabilityConfiguration>
{
  private static final Messages messages = I18N.create(Messages.class);

  private final UserTokenStore store;

  private final UserTokenServiceImpl userTokens;

  private final UserTokenFeature feature;

  @Inject
  public UserTokenCapability(final UserTokenStore store,
                             final UserTokenServiceImpl userTokens,
                             final UserTokenFeature feature)
  {
    this.store = checkNotNull(store);
    this.userTokens = checkNotNull(userTokens);
    this.feature = checkNotNull(feature);
  }

  @Override
  protected UserTokenCapabilityConfiguration createConfig(final Map<String, String> properties) {
    // Receives the raw property map; parsing and defaults are handled in the configuration class.
    return new UserTokenCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final UserTokenCapabilityConfiguration config) throws Exception {
    // start static service
    store.start();
    userTokens.start();
  }

  @Override
  protected void onPassivate(final UserTokenCapabilityConfiguration config) throws Exception {
    // stop static service
    userTokens.stop();
    store.stop();
  }

  public Condition activationCondition() {
    return conditions().logical().and(
        licensingConditions().licenseIsValid(feature),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  protected String renderDescription() throws Exception {
    if (context().isActive()) {
      return messages.description(userTokens.getRecordCount());
    }
    return null;
  }

  @Override
  protected String renderStatus() throws Exception {
    if (!context().isActive()) {
      return null;
    }

    // The template gets the service object itself under the name "service", so status values are
    // read from userTokens at render time.
    return render("usertoken-status.vm", new TemplateParameters().set("service", userTokens).get());
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Records: %s")
    String description(int count);
  }
}
