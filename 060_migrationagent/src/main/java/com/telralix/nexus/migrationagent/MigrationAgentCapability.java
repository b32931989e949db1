/*
 * Connects a capability to the migration agent service. When the capability activates, its
 * configured access token goes to the service and the service starts; when it passivates, the
 * service stops. The framework builds the typed configuration from the raw property map. The
 * activation condition passivates the capability while it is being updated, so the agent is
 * stopped during an edit. The description and status texts show whether the capability is active
 * and render the service through a template.
 */
package com.telralix.nexus.migrationagent;

import com.google.common.base.Preconditions;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.capability.support.CapabilitySupport;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

/**
 * Upgrade: Agent capability.
 */
@Named("migrationagent")
public class MigrationAgentCapability
    extends CapabilitySupport<MigrationAgentCapabilityConfiguration>
{
  private static final Messages messages = I18N.create(Messages.class);

  private final MigrationAgentService migrationAgent;

  @Inject
  public MigrationAgentCapability(final MigrationAgentService migrationAgent) {
    this.migrationAgent = Preconditions.checkNotNull(migrationAgent);
  }

  @Override
  protected MigrationAgentCapabilityConfiguration createConfig(final Map<String, String> properties) throws Exception {
    return new MigrationAgentCapabilityConfiguration(properties);
  }

  /**
   * Passivate this capability while it is being updated.
   */
  @Override
  public Condition activationCondition() {
    return conditions().capabilities().passivateCapabilityDuringUpdate();
  }

  @Override
  protected String renderDescription() throws Exception {
    // The description depends only on whether the capability context is active, not on the
    // service's own started state.
    if (context().isActive()) {
      return messages.ready();
    }
    else {
      return messages.disabled();
    }
  }

  @Override
  protected String renderStatus() throws Exception {
    // The template receives the live service object under the key "migrationAgent", so it reads
    // the service's state at render time.
    return render("migrationagent-status.vm", new TemplateParameters().set("migrationAgent", migrationAgent));
  }

  @Override
  protected void onActivate(final MigrationAgentCapabilityConfiguration config) throws Exception {
    // The token must be set before start, because the service's start fails without a token and
    // its stop clears the token, so each activation supplies it again.
    migrationAgent.setAccessToken(config.getAccessToken());
    migrationAgent.start();
  }

  @Override
  protected void onPassivate(final MigrationAgentCapabilityConfiguration config) throws Exception {
    migrationAgent.stop();
  }

  private interface Messages extends MessageBundle {
    @DefaultMessage("Disabled")
    String disabled();

    @DefaultMessage("Ready")
    String ready();
  }
}
