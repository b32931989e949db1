/*
 * Describes the "firewall.audit" capability type that FirewallAuditCapability implements. Its form
 * has a required repository picker, limited to proxy repositories of Firewall-supported formats,
 * and an optional quarantine checkbox. The repository property is declared unique, and the allowed
 * formats are fixed once in the constructor from a container-evaluation setting. Configurations
 * are built as FirewallAuditCapabilityConfiguration, and the type carries the same "Firewall"
 * category tag as the clm descriptor.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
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
import org.sonatype.nexus.capability.firewall.FirewallSupportedFormat;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("firewall.audit")
@Scope("singleton")
@AvailabilityVersion(from = "1.0")
public class FirewallAuditCapabilityDescriptor
    extends CapabilityDescriptorSupport<FirewallAuditCapabilityConfiguration>
    implements Taggable
{
  public static final String TYPE_ID = "firewall.audit";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * Returned from uniqueProperties(), which names repository as the property whose value must be
   * unique across capabilities of this type.
   */
  private static final Set<String> UNIQUE_PROPERTIES = Collections.singleton("repository");

  private static final Messages messages = I18N.create(Messages.class);

  private final List<FormField> formFields;

  @Inject
  @Autowired
  public FirewallAuditCapabilityDescriptor(
      @Named("${nexus.container.images.eval.enabled:-true}")
      @Value("${nexus.container.images.eval.enabled:true}")
      boolean containerImagesEvalEnabled)
  {
    String[] supportedFormats = FirewallSupportedFormat.getValues();
    // With evaluation disabled, "docker" is filtered out of the supported formats. A list of npm,
    // docker and pypi, for example, would become npm and pypi.
    if (!containerImagesEvalEnabled) {
      supportedFormats = Arrays.stream(supportedFormats).filter(
          format -> !format.equals("docker")).toArray(String[]::new);
    }
    // The repository combobox offers only repositories that have ProxyFacet and one of the kept
    // formats. Its id "repository" is also the unique property, and quarantine is optional.
    formFields = Lists.newArrayList(
        new RepositoryCombobox("repository", messages.repositoryLabel(), messages.repositoryHelp(), true)
            .includingAnyOfFacets(ProxyFacet.class)
            .includingAnyOfFormats(supportedFormats),
        new CheckboxFormField(
            "quarantine",
            messages.quarantineLabel(),
            messages.quarantineHelp(),
            false
        )
    );
  }

  @Override
  protected FirewallAuditCapabilityConfiguration createConfig(final Map<String, String> properties) {
    // Builds the same configuration type that FirewallAuditCapability.createConfig builds from the
    // same property map.
    return new FirewallAuditCapabilityConfiguration(properties);
  }

  @Override
  protected Set<String> uniqueProperties() {
    return UNIQUE_PROPERTIES;
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    return formFields;
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("firewall.audit-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Firewall"));
  }

  /**
   * Default texts for the type name and both form fields. The quarantine help warns that turning
   * quarantine off releases quarantined components permanently.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Firewall Audit and Quarantine")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select a repository to be evaluated.")
    String repositoryHelp();

    @DefaultMessage("Quarantine")
    String quarantineLabel();

    @DefaultMessage("Enable Quarantine for repository. Note: If enabled and later disabled, all quarantined " +
        "components will be made available in the repository; those components cannot be re-quarantined.")
    String quarantineHelp();
  }

}
