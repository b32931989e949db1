/*
 * Stand-in for the older host's capabilities: base of the descriptors, with the host's validators
 * and templates; the about text comes from renderAbout.
 */
package org.sonatype.nexus.capability.support;

import java.util.List;

import javax.inject.Inject;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.Validators;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.template.TemplateEngine;
import org.sonatype.sisu.goodies.template.TemplateParameters;

public abstract class CapabilityDescriptorSupport
    extends ComponentSupport
    implements CapabilityDescriptor
{
  @Inject
  private Validators validators;

  @Inject
  private TemplateEngine templateEngine;

  @Override
  public abstract CapabilityType type();

  @Override
  public abstract String name();

  @Override
  public abstract List<FormField> formFields();

  @Override
  public Validator validator() {
    return null;
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    return null;
  }

  @Override
  public String about() {
    try {
      return renderAbout();
    }
    catch (Exception e) {
      log.warn("Failed to render about of {}", type(), e);
      return null;
    }
  }

  protected String renderAbout() throws Exception {
    return null;
  }

  protected Validators validators() {
    return validators;
  }

  /**
   * Renders the template found beside this descriptor's class.
   */
  protected String render(final String template) {
    return templateEngine.render(this, template, new TemplateParameters());
  }

  private boolean exposed = true;

  private boolean hidden;

  /**
   * Whether users may create capabilities of the type.
   */
  public boolean isExposed() {
    return exposed;
  }

  protected void setExposed(final boolean exposed) {
    this.exposed = exposed;
  }

  /**
   * Whether capabilities of the type are left out of the capabilities list.
   */
  public boolean isHidden() {
    return hidden;
  }

  protected void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }
}
