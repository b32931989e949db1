/*
 * Stand-in for the older host's capabilities: base of the capabilities, holding the context the
 * registry gives and the host's conditions. Status and description come from the render methods; a
 * failing status renders the failure.
 */
package org.sonatype.nexus.plugins.capabilities.support;

import javax.inject.Inject;

import org.sonatype.nexus.plugins.capabilities.Capability;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.support.condition.Conditions;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class CapabilitySupport
    extends ComponentSupport
    implements Capability
{
  @Inject
  private Conditions conditions;

  private CapabilityContext context;

  @Override
  public void init(final CapabilityContext context) {
    this.context = checkNotNull(context);
  }

  protected CapabilityContext context() {
    checkState(context != null, "Capability was not yet initialized");
    return context;
  }

  protected Conditions conditions() {
    return conditions;
  }

  @Override
  public void onCreate() throws Exception {
  }

  @Override
  public void onLoad() throws Exception {
  }

  @Override
  public void onUpdate() throws Exception {
  }

  @Override
  public void onActivate() throws Exception {
  }

  @Override
  public void onPassivate() throws Exception {
  }

  @Override
  public Condition activationCondition() {
    return null;
  }

  @Override
  public String description() {
    try {
      return renderDescription();
    }
    catch (Exception e) {
      log.warn("Failed to render description of {}", context, e);
      return null;
    }
  }

  @Override
  public String status() {
    try {
      return renderStatus();
    }
    catch (Exception e) {
      return renderFailure(e);
    }
  }

  protected String renderDescription() throws Exception {
    return null;
  }

  protected String renderStatus() throws Exception {
    return null;
  }

  protected String renderFailure(final Throwable cause) {
    return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
  }

  /**
   * The capability stays valid while this is satisfied, and is removed when it no longer is; null:
   * always valid.
   */
  public Condition validityCondition() {
    return null;
  }
}
