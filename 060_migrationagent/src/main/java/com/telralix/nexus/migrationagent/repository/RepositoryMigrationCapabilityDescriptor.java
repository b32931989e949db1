/*
 * Declares a capability type for upgrading one repository, with a single repository combobox as
 * its form. Its validators allow at most one capability of this type per repository id value.
 * Display strings come from an I18N message bundle whose defaults are given inline. The about text
 * is rendered from a Velocity template, and the type is tagged under an upgrade category.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Repository Migration capability descriptor.
 */
@Named(RepositoryMigrationCapabilityDescriptor.TYPE_ID)
@Singleton
public class RepositoryMigrationCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  public static final String TYPE_ID = "migrationagent.repository";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * One property key is shared by the form field and both validators. Renaming it in one place
   * only would make the uniqueness check look at a property the form never sets.
   */
  public static final String P_REPOSITORY_ID = "repository_id";

  /**
   * Created once per class. Every label, name and category string is read through this proxy, so
   * changing a default message changes it everywhere.
   */
  private static final Messages messages = I18N.create(Messages.class);

  private final FormField repository;

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Upgrade: Repository")
    String name();

    @DefaultMessage("Upgrade")
    String category();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Repository to upgrade.")
    String repositoryHelp();
  }

  @Inject
  public RepositoryMigrationCapabilityDescriptor() {
    setExposed(false);
    setHidden(false);

    this.repository = new RepositoryCombobox(P_REPOSITORY_ID, messages.repositoryLabel(), messages.repositoryHelp(), true);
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
    return ImmutableList.of(
        repository
    );
  }

  @Override
  public Validator validator() {
    // Used when a new capability is created. It rejects the config if another capability of this
    // type already has the same repository_id value.
    return validators().capability().uniquePer(TYPE, P_REPOSITORY_ID);
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // Used when an existing capability is edited. The capability with this id is left out of the
    // uniqueness check, so saving it unchanged does not clash with itself.
    return validators().capability().uniquePerExcluding(id, TYPE, P_REPOSITORY_ID);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("migrationagent.repository-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // The category tag uses the same bundle string as the form, so both show the "Upgrade" default
    // unless it is overridden.
    return Tag.tags(Tag.categoryTag(messages.category()));
  }
}
