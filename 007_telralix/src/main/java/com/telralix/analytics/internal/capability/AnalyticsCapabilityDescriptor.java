/*
 * Describes the analytics capability type to the capability framework: its name, category tag,
 * single checkbox form field and about template, plus how stored properties become an
 * AnalyticsCapabilityConfiguration using the application license. It starts hidden and unexposed,
 * and AnalyticsCapabilityBooter changes exposure at runtime depending on the license. The nested
 * Messages bundle supplies the localized strings, with English defaults.
 */
package com.telralix.analytics.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Tag;
import org.sonatype.nexus.capability.Taggable;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Describes the 'Analytics' capability.
 */
@AvailabilityVersion(from = "1.0")
@Component
@Qualifier("analytics-configuration")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AnalyticsCapabilityDescriptor
    extends CapabilityDescriptorSupport<AnalyticsCapabilityConfiguration>
    implements Taggable
{
  /**
   * Shared with AnalyticsCapability, which takes its enabled and disabled description text from
   * here.
   */
  static final Messages messages = I18N.create(Messages.class);

  private final CheckboxFormField analyticsEnabled;

  private final ApplicationLicense applicationLicense;

  @Autowired
  public AnalyticsCapabilityDescriptor(final ApplicationLicense applicationLicense)
  {
    this.applicationLicense = Preconditions.checkNotNull(applicationLicense);
    // Exposure is left to AnalyticsCapabilityBooter, which calls setExposed according to the
    // license state.
    setExposed(false);  // expose manually
    setHidden(true);
    // The field id equals the SUBMIT_ANALYTICS property key, so the checkbox value is stored under
    // the key the configuration parses.
    analyticsEnabled = new CheckboxFormField(
        AnalyticsCapabilityConfiguration.SUBMIT_ANALYTICS,
        messages.submitAnalyticsLabel(),
        messages.submitAnalyticsHelp(),
        false
    );
  }

  @Override
  public CapabilityType type() {
    return AnalyticsCapability.TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    return Collections.singletonList(analyticsEnabled);
  }

  @Override
  protected AnalyticsCapabilityConfiguration createConfig(final Map<String, String> properties) {
    // Built the same way as in AnalyticsCapability.createConfig, so a valid license forces
    // submitAnalytics true here as well.
    return new AnalyticsCapabilityConfiguration(applicationLicense, properties);
  }

  @Override
  protected String renderAbout() {
    return render("analytics-configuration-about.vm");
  }

  /**
   * Control exposure, overridden to make visible.
   */
  @Override
  public void setExposed(final boolean exposed) {
    super.setExposed(exposed);
  }

  @Override
  public Set<Tag> getTags() {
    // One category tag, whose text comes from the Messages bundle.
    return Collections.singleton(Tag.categoryTag(messages.category()));
  }

  /**
   * I18N.create builds the implementation of this interface, and each DefaultMessage is the text
   * used when no localized entry replaces it.
   */
  interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Analytics: Configuration")
    String name();

    @DefaultMessage("Metrics")
    String category();

    @DefaultMessage("Disabled")
    String disabled();

    @DefaultMessage("Enabled")
    String enabled();

    @DefaultMessage("Submit Analytics")
    String submitAnalyticsLabel();

    @DefaultMessage("Select this option to provide limited metrics about the server to Sonatype.")
    String submitAnalyticsHelp();
  }
}
