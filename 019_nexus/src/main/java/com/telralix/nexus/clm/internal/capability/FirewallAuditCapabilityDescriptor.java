/*
 * Describes the audit capability type to the capability framework: its type id, display name, form
 * fields, tags and validators. The form fields bind to the same map keys that the configuration
 * class reads, and the validators permit at most one capability of this type for each repository.
 */
package com.telralix.nexus.clm.internal.capability;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.i18n.MessageBundle.DefaultMessage;

import static org.sonatype.nexus.plugins.capabilities.CapabilityType.capabilityType;
import static org.sonatype.nexus.plugins.capabilities.Tag.categoryTag;
import static org.sonatype.nexus.plugins.capabilities.Tag.tags;

/**
 * Descriptor provider for {@link FirewallAuditCapability}.
 */
@Named(FirewallAuditCapabilityDescriptor.TYPE_ID)
@Singleton
public class FirewallAuditCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "firewall.audit";

  /**
   * Shared by type() and both validators so uniqueness is checked against this capability type.
   */
  public static final CapabilityType TYPE = capabilityType(TYPE_ID);

  /**
   * Holds the localized texts; each method of the Messages interface below supplies a default
   * string.
   */
  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The repository picker offers only repositories with the proxy facet and writes its choice
   * under the configuration's repository key.
   */
  private final FormField repository = new RepositoryCombobox(
      FirewallAuditCapabilityConfiguration.REPOSITORY_ID,
      messages.repositoryLabel(),
      messages.repositoryHelp(),
      true
  ).includingAnyOfFacets(ProxyRepository.class);

  /**
   * The checkbox writes its value under the key that the configuration parses as the quarantine
   * flag.
   */
  private final CheckboxFormField enableRepositoryQuarantine = new CheckboxFormField(
      FirewallAuditCapabilityConfiguration.REPOSITORY_QUARANTINE,
      messages.quarantineLabel(),
      messages.quarantineHelp(),
      false);

  @Inject
  public FirewallAuditCapabilityDescriptor() {
    // default constructor
  }

  @Override
  public Validator validator() {
    // For a new capability, rejects a second capability of this type with the same repository.
    return validators().capability().uniquePer(TYPE, FirewallAuditCapabilityConfiguration.REPOSITORY_ID);
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // For an existing capability, the same uniqueness check skips the capability being edited, so
    // saving it unchanged does not collide with itself.
    return validators().capability().uniquePerExcluding(id, TYPE, FirewallAuditCapabilityConfiguration.REPOSITORY_ID);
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
    // The list order sets the order in which the fields are shown, repository picker before the
    // quarantine checkbox.
    return Arrays.<FormField>asList(repository, enableRepositoryQuarantine);
  }


  /**
   * Render About capability.
   */
  @Override
  protected String renderAbout() throws Exception {
    return render("firewall.audit-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Groups this capability type under the IQ category tag.
    return tags(categoryTag("IQ"));
  }

  private static interface Messages extends MessageBundle {
    @DefaultMessage("IQ: Audit and Quarantine")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select a repository to be evaluated.")
    String repositoryHelp();

    @DefaultMessage("Quarantine")
    String quarantineLabel();

    /**
     * The help text warns that turning quarantine off releases quarantined components and that
     * they cannot be quarantined again.
     */
    @DefaultMessage("Enable Quarantine for repository. Note: If enabled and later disabled, all quarantined " +
        "components will be made available in the repository; those components cannot be re-quarantined.")
    String quarantineHelp();
  }
}
