/*
 * Describes the subscribe capability type to the capability framework: its type id, form fields,
 * validators, about page and category tag. The form field keys are the constants that
 * SubscribeCapabilityConfiguration reads, so values entered in the form arrive in its property
 * map. Validation restricts the selection to proxy repositories and allows only one capability of
 * this type per repository.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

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

import static com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapabilityConfiguration.DELETE;
import static com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapabilityConfiguration.FEED_ENABLED;
import static com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapabilityConfiguration.PREEMPTIVE_FETCH;
import static com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapabilityConfiguration.REPOSITORY_ID;

@Named(SubscribeCapabilityDescriptor.TYPE_ID)
@Singleton
public class SubscribeCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  private static final Messages messages = I18N.create(Messages.class);

  @NonNls
  public static final String TYPE_ID = "smartproxy.event.subscribe";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * The combobox lists only repositories that have the ProxyRepository facet; the validators below
   * enforce the same rule on submitted values.
   */
  private final FormField repository = new RepositoryCombobox(
      REPOSITORY_ID,
      messages.repositoryLabel(),
      messages.repositoryHelp(),
      true
  ).includingAnyOfFacets(ProxyRepository.class);

  private final FormField preemptiveFetch = new CheckboxFormField(
      PREEMPTIVE_FETCH,
      messages.preemptiveFetchLabel(),
      messages.preemptiveFetchHelp(),
      false
  );

  /**
   * The initial value true matches the default used when the delete key is absent from the
   * properties.
   */
  private final FormField delete = new CheckboxFormField(
      DELETE,
      messages.deleteFetchLabel(),
      messages.deleteFetchHelp(),
      false
  ).withInitialValue(true);

  private final FormField feedEnabled = new CheckboxFormField(
      FEED_ENABLED,
      messages.feedEnabledLabel(),
      messages.feedEnabledHelp(),
      false
  );

  @Inject
  public SubscribeCapabilityDescriptor() {
    // empty
  }

  @Override
  public Validator validator() {
    // Used when creating: uniquePer rejects a second capability of this type for a repository that
    // already has one.
    return validators().logical().and(
        // only proxy repositories may be selected
        validators().repository().repositoryOfType(TYPE, REPOSITORY_ID, ProxyRepository.class),

        // only permit one capability per repository
        validators().capability().uniquePer(TYPE, REPOSITORY_ID)
    );
  }

  /**
   * Used when updating: the capability being edited is excluded from the uniqueness check, so
   * saving it unchanged does not clash with itself.
   */
  @Override
  public Validator validator(final CapabilityIdentity id) {
    return validators().logical().and(
        // only proxy repositories may be selected
        validators().repository().repositoryOfType(TYPE, REPOSITORY_ID, ProxyRepository.class),

        // only permit one capability per repository
        validators().capability().uniquePerExcluding(id, TYPE, REPOSITORY_ID)
    );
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
    // Returns the four fields in a fixed order, each keyed by one of the configuration constants.
    return Arrays.asList(repository, preemptiveFetch, delete, feedEnabled);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("smartproxy.event.subscribe-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Groups this type under the "Smart Proxy" category.
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy: Subscribe")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select a repository to subscribe")
    String repositoryHelp();

    @DefaultMessage("Preemptive Fetch")
    String preemptiveFetchLabel();

    @DefaultMessage("Preemptive fetch of remote item content on create/update")
    String preemptiveFetchHelp();

    @DefaultMessage("Delete")
    String deleteFetchLabel();

    @DefaultMessage("Delete when upstream item deleted")
    String deleteFetchHelp();

    @DefaultMessage("Feed Enabled")
    String feedEnabledLabel();

    @DefaultMessage("Enable feed for repository events")
    String feedEnabledHelp();
  }
}
