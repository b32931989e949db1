/*
 * Describes the health check capability type to the capability framework: its type id, display
 * name, tag, two checkbox form fields, how stored properties become a HealthCheckConfiguration,
 * and an about page. The form field ids are the same constants that HealthCheckConfiguration
 * reads, so submitted values arrive under the keys its map constructor parses. Labels and help
 * come from an I18N bundle whose default texts are declared in the nested interface. The about
 * page is rendered from a template on each call, with a sentence that depends on whether the EULA
 * has been accepted.
 */
package com.telralix.nexus.plugins.healthcheck.internal.capability;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.HealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Tag;
import org.sonatype.nexus.capability.Taggable;
import org.sonatype.nexus.common.template.TemplateParameters;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The descriptor for the {@link HealthCheckCapability}
 *
 */
@AvailabilityVersion(from = "1.0")
@Component
@Qualifier(HealthCheckCapabilityDescriptor.TYPE_ID)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckCapabilityDescriptor
    extends CapabilityDescriptorSupport<HealthCheckConfiguration>
    implements Taggable {

  public static final String TYPE_ID = "healthcheck";

  /**
   * Built from the same "healthcheck" string that names the HealthCheckCapability component.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);
  
  private final EulaService eulaService;

  /**
   * Built once in the constructor and returned as is by formFields, so every caller gets this same
   * list.
   */
  private List<FormField> formFields;

  @Autowired
  public HealthCheckCapabilityDescriptor(final EulaService eulaService)
  {
    this.eulaService = Preconditions.checkNotNull(eulaService);
    // The cast makes Lists.newArrayList infer List<FormField>. The first checkbox starts out
    // checked. The trust store checkbox has no help text and no initial value.
    formFields = Lists.newArrayList(
        (FormField) new CheckboxFormField(
            HealthCheckConfiguration.CONFIGURED_FOR_ALL,
            messages.configureForAllLabel(),
            messages.configureForAllHelp(),
            false
        ).withInitialValue(true),
        new CheckboxFormField(
            HealthCheckConfiguration.USE_TRUST_STORE,
            messages.useTrustStoreLabel(),
            null,
            false
        )
    );
  }

  public CapabilityType type() {
    return TYPE;
  }

  public String name() {
    return messages.name();
  }

  public List<FormField> formFields() {
    return formFields;
  }

  @Override
  protected HealthCheckConfiguration createConfig(final Map<String, String> properties) {
    return new HealthCheckConfiguration(properties);
  }

  /**
   * A single category tag groups this capability under "Health Check".
   */
  public Set<Tag> getTags()
  {
    return Tag.tags(Tag.categoryTag("Health Check"));
  }

  @Override
  protected String renderAbout() throws Exception {
    TemplateParameters params = new TemplateParameters();
    // The template reads this parameter, so the sentence reflects the EULA state at render time
    // and not at startup.
    params.set(
        "eulaAccepted",
        eulaService.isEulaAccepted() ?
            "You have previously accepted these terms." :
           "Please read the TOS as you have not yet accepted these terms."
    );
    return render("healthcheck-about.vm", params);
  }

  /**
   * Each method's key resolves through the bundle, and the annotation's text is used when no other
   * translation is found.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Health Check: Configuration")
    String name();

    @DefaultMessage("Configure for all proxy repositories")
    String configureForAllLabel();

    @DefaultMessage("Configure all supported proxy repositories to regularly check with RHC for " +
        "updates by default. Newly added repositories will automatically be configured as well, for as " +
        "long as this is selected.")
    String configureForAllHelp();

    @DefaultMessage("Use the Nexus Repository truststore")
    String useTrustStoreLabel();
  }
}
