/*
 * Stand-in for the older host's capabilities: base of the capabilities with a typed configuration,
 * made from the properties when the capability is created, loaded or updated, and handed to the
 * activate, passivate and remove steps; status and description rendered from templates.
 */
package org.sonatype.nexus.capability.support;

import java.util.Map;

import javax.inject.Inject;

import org.sonatype.sisu.goodies.template.TemplateEngine;
import org.sonatype.sisu.goodies.template.TemplateParameters;

public abstract class CapabilitySupport<C>
    extends org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport
{
  @Inject
  private TemplateEngine templateEngine;

  private C config;

  protected abstract C createConfig(Map<String, String> properties) throws Exception;

  protected C getConfig() {
    return config;
  }

  @Override
  public void onCreate() throws Exception {
    config = createConfig(context().properties());
  }

  @Override
  public void onLoad() throws Exception {
    config = createConfig(context().properties());
  }

  @Override
  public void onUpdate() throws Exception {
    config = createConfig(context().properties());
  }

  @Override
  public void onActivate() throws Exception {
    onActivate(config);
  }

  @Override
  public void onPassivate() throws Exception {
    onPassivate(config);
  }

  @Override
  public void onRemove() throws Exception {
    onRemove(config);
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }

  protected void onRemove(final C config) throws Exception {
  }

  /**
   * Renders the template found beside this capability's class.
   */
  protected String render(final String template, final TemplateParameters parameters) {
    return templateEngine.render(this, template, parameters);
  }
}
