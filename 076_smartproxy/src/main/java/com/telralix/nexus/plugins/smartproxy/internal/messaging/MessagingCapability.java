/*
 * Ties the lifecycle of the shared messaging system to a capability: activation starts it and
 * passivation stops it. The capability activates only while an identity capability is active, and
 * it is passivated during updates. ConnectorCapability waits for this capability in turn, so
 * connectors are added only to a started broker. The description and status read the broker and
 * are produced only while the capability is active.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.internal.security.IdentityCapabilityDescriptor;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

/**
 * Messaging {@link Capability}.
 *
 */
@Named(MessagingCapabilityDescriptor.TYPE_ID)
public class MessagingCapability
    extends CapabilitySupport<MessagingCapabilityConfiguration>
{
  private final MessagingSystem messaging;

  @Inject
  public MessagingCapability(final MessagingSystem messaging) {
    this.messaging = Preconditions.checkNotNull(messaging);
  }

  @Override
  protected MessagingCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new MessagingCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final MessagingCapabilityConfiguration config) throws Exception {
    messaging.start();
  }

  @Override
  protected void onPassivate(final MessagingCapabilityConfiguration config) throws Exception {
    messaging.stop();
  }

  @Override
  public Condition activationCondition() {
    return conditions().logical().and(
        conditions().capabilities().capabilityOfTypeActive(IdentityCapabilityDescriptor.TYPE),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  private interface Messages
      extends MessageBundle
  {
    @MessageBundle.DefaultMessage("%s")
    String description(String brokerId);
  }

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  protected String renderDescription() throws Exception {
    // The broker id is read only while the capability is active and the broker has been started; a
    // passive capability shows no description.
    if (context().isActive()) {
      return messages.description(messaging.getBrokerService().getBroker().getBrokerId().toString());
    }
    return null;
  }

  @Override
  protected String renderStatus() throws Exception {
    if (!context().isActive()) {
      return null;
    }

    return render("smartproxy.messaging-status.vm", new TemplateParameters()
        .set("service", messaging.getBrokerService())
    );
  }
}
