/*
 * Gives capabilities a typed configuration: onCreate, onLoad and onUpdate rebuild it from the
 * context's current properties and then call the matching typed callback, while activation and
 * passivation reuse the last one built. Licensing conditions and template rendering use the
 * injected licence manager, event bus and template engine, which are fields of this instance.
 */
package com.telralix.nexus.plugin.support.capability;

import java.util.Map;

import javax.inject.Inject;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.support.condition.ConditionSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.template.TemplateEngine;
import org.sonatype.sisu.goodies.template.TemplateParameters;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Base of capabilities with a typed configuration: the configuration is made from the properties
 * when the capability is created, loaded or updated, and handed to the typed callbacks. Adds
 * licence conditions and templates found beside the capability's class.
 */
public abstract class CapabilitySupport<C>
    extends org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport
{
  /**
   * Field injection leaves these null until the container injects the instance.
   */
  @Inject
  private ProductLicenseManager licenseManager;

  @Inject
  private EventBus eventBus;

  @Inject
  private TemplateEngine templateEngine;

  /**
   * Replaced on every create, load and update.
   */
  private C config;

  protected abstract C createConfig(Map<String, String> properties) throws Exception;

  /**
   * Null until the capability was created, loaded or updated.
   */
  public C getConfig() {
    return config;
  }

  protected boolean isConfigured() {
    return config != null;
  }

  @Override
  public void onCreate() throws Exception {
    // If createConfig throws, config keeps its previous value and the typed callback is not
    // called; onLoad and onUpdate follow the same order.
    config = createConfig(context().properties());
    onCreate(config);
  }

  @Override
  public void onLoad() throws Exception {
    config = createConfig(context().properties());
    onLoad(config);
  }

  @Override
  public void onUpdate() throws Exception {
    config = createConfig(context().properties());
    onUpdate(config);
  }

  @Override
  public void onActivate() throws Exception {
    // Activation and passivation receive the last config built, which is null if none was built
    // yet.
    onActivate(config);
  }

  @Override
  public void onPassivate() throws Exception {
    onPassivate(config);
  }

  protected void onCreate(final C config) throws Exception {
  }

  protected void onLoad(final C config) throws Exception {
  }

  protected void onUpdate(final C config) throws Exception {
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }

  /**
   * Each call returns a new object; because it is an inner class, its conditions use this
   * capability's licence manager and event bus.
   */
  protected LicensingConditions licensingConditions() {
    return new LicensingConditions();
  }

  protected String render(final String template) {
    return render(template, new TemplateParameters());
  }

  protected String render(final String template, final TemplateParameters parameters) {
    return templateEngine.render(this, template, parameters);
  }

  protected String render(final String template, final Map<String, Object> parameters) {
    TemplateParameters templateParameters = new TemplateParameters();
    // Copies each map entry into the template parameters.
    parameters.forEach(templateParameters::set);
    return render(template, templateParameters);
  }

  public class LicensingConditions
  {
    /**
     * Satisfied when, at binding, the installed licence is valid and grants the feature.
     */
    public Condition licenseIsValid(final Feature feature) {
      return new LicenseValidCondition(checkNotNull(feature));
    }
  }

  private class LicenseValidCondition
      extends ConditionSupport
  {
    private final Feature feature;

    LicenseValidCondition(final Feature feature) {
      // The condition starts unsatisfied until it is bound.
      super(eventBus, false);
      this.feature = feature;
    }

    @Override
    protected void doBind() {
      // The licence is checked once, at binding; a licensing failure leaves the condition
      // unsatisfied and is logged at debug level.
      try {
        licenseManager.verifyLicenseAndFeature(feature);
        setSatisfied(true);
      }
      catch (LicensingException e) {
        log.debug("No valid license for {}: {}", feature.getId(), e.getMessage());
        setSatisfied(false);
      }
    }

    @Override
    public String explainSatisfied() {
      return "License is valid for " + feature.getName();
    }

    @Override
    public String explainUnsatisfied() {
      return "No valid license for " + feature.getName();
    }
  }
}
