/*
 * Ties the branding capability's lifecycle to the Branding API: activation enables branding with
 * the configured image path and passivation disables it. Activation needs Nexus to be active and
 * the Branding feature's license to be valid, and the capability is passivated while its
 * configuration is updated, so an edited path is applied through a disable-then-enable cycle.
 * Status and failure text come from rendered templates.
 */
package com.telralix.nexus.branding.internal.capability;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telralix.nexus.branding.Branding;
import com.telralix.nexus.branding.BrandingFeature;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;
import org.sonatype.sisu.goodies.template.TemplateThrowableAdapter;

/**
 * Branding capability. Uses {@link Branding} to enable/disable nexus branding.
 */
@Named("branding")
public class BrandingCapability
    extends CapabilitySupport<BrandingCapabilityConfiguration>
{
  private final static Messages messages = I18N.create(Messages.class);

  private final BrandingFeature feature;

  private final Branding branding;

  @Inject
  public BrandingCapability(final BrandingFeature feature, final Branding branding) {
    this.feature = checkNotNull(feature);
    this.branding = checkNotNull(branding);
  }

  @Override
  protected BrandingCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new BrandingCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final BrandingCapabilityConfiguration config) throws IOException {
    // A missing image does not throw here: a bad path still activates, and the resource bundle
    // keeps serving the default image.
    branding.enable(config.getBrandingImagePath());
  }

  @Override
  protected void onPassivate(final BrandingCapabilityConfiguration config) {
    branding.disable();
  }

  @Override
  public Condition activationCondition() {
    return conditions().logical().and(
        conditions().nexus().active(),
        licensingConditions().licenseIsValid(feature),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  protected String renderDescription() {
    return messages.description(getConfig().getBrandingImagePath());
  }

  @Override
  @SuppressWarnings("unchecked")
  protected String renderStatus() throws Exception {
    try {
      // Re-resolves the configured path on every render instead of reading
      // branding.brandingImage(), so the status reflects the file system at render time.
      File brandingImage = branding.validateBrandingImage(getConfig().getBrandingImagePath());
      return render("branding-status.vm",
          new TemplateParameters().set("brandingImage", brandingImage));
    }
    catch (Exception e) {
      return renderFailure(e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected String renderFailure(final Throwable cause) {
    // validateBrandingImage always supplies a message, so its not-found errors use the branding
    // template; other exceptions, or a FileNotFoundException without a message, get the generic
    // rendering.
    if (cause instanceof FileNotFoundException && cause.getMessage() != null) {
      return render("branding-failure.vm",
          new TemplateParameters().set("cause", new TemplateThrowableAdapter(cause)));
    }
    return super.renderFailure(cause);
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("%s")
    String description(String brandingImagePath);
  }
}
