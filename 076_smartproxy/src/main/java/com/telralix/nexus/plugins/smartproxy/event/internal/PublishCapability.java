/*
 * Ties the publish capability to event publishing for one repository: activation enables the
 * publisher and sets the feed recorder from the feed flag, and passivation turns both off. It
 * becomes active only while a plain or secure connector capability is active and the configured
 * repository is in service, and it is passivated while it is being updated. It stays valid while
 * the repository exists. Its description and repository tag show the repository's name, falling
 * back to the id when the registry no longer knows it.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.plugins.smartproxy.event.EventPublisher;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedRecorder;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.ConnectorCapabilityDescriptor;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityDescriptor;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.support.condition.RepositoryConditions;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * 'Smart Proxy: Publish' capability.
 */
@Named(PublishCapabilityDescriptor.TYPE_ID)
public class PublishCapability
    extends CapabilitySupport<PublishCapabilityConfiguration>
    implements Taggable
{

  private final EventPublisher publisher;

  private final EventFeedRecorder eventFeedRecorder;

  private final RepositoryRegistry repositoryRegistry;

  @Inject
  public PublishCapability(final EventPublisher publisher,
                           final EventFeedRecorder eventFeedRecorder,
                           final RepositoryRegistry repositoryRegistry)
  {
    this.publisher = checkNotNull(publisher);
    this.eventFeedRecorder = checkNotNull(eventFeedRecorder);
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
  }

  @Override
  protected PublishCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new PublishCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final PublishCapabilityConfiguration config) throws Exception {
    // The feed recorder follows the configured flag, so a capability with the feed off publishes
    // events without recording them.
    enable(true);
    eventFeedRecorder.enable(config.getRepositoryId(), config.isFeedEnabled());
  }

  @Override
  protected void onPassivate(final PublishCapabilityConfiguration config) throws Exception {
    enable(false);
    // The feed is turned off regardless of the configured flag, so a passive capability records
    // nothing.
    eventFeedRecorder.enable(config.getRepositoryId(), false);
  }

  /**
   * Reads the repository id from the capability's current configuration instead of taking the
   * config argument.
   */
  private void enable(boolean enabled) {
    publisher.enable(getConfig().getRepositoryId(), enabled);
  }

  @Override
  public Condition activationCondition() {
    return conditions().logical().and(
        // a connector capability must be active
        conditions().logical().or(
            conditions().capabilities().capabilityOfTypeActive(ConnectorCapabilityDescriptor.TYPE),
            conditions().capabilities().capabilityOfTypeActive(SecureConnectorCapabilityDescriptor.TYPE)
        ),
        // repository must be in service
        conditions().repository().repositoryIsInService(new RepositoryConditions.RepositoryId()
        {
          public String get() {
            // Before a configuration exists this returns null, so the condition has no repository
            // to check.
            return isConfigured() ? getConfig().getRepositoryId() : null;
          }
        }),
        // passivate during updates
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  public Condition validityCondition() {
    return conditions().repository().repositoryExists(new RepositoryConditions.RepositoryId()
    {
      public String get() {
        return isConfigured() ? getConfig().getRepositoryId() : null;
      }
    });
  }


  //
  // Description
  //

  private static final Messages messages = I18N.create(Messages.class);

  protected String renderDescription() {
    try {
      // Uses the repository's display name; if the repository no longer exists, the raw id is
      // shown instead.
      return messages.description(repositoryRegistry.getRepository(getConfig().getRepositoryId()).getName());
    }
    catch (NoSuchRepositoryException e) {
      return messages.description(getConfig().getRepositoryId());
    }
  }

  public Set<Tag> getTags() {
    // The tag text is the rendered description, so it carries the same name-or-id fallback.
    return Tag.tags(Tag.repositoryTag(renderDescription()));
  }

  private interface Messages
      extends MessageBundle
  {
    /**
     * With the "%s" template, the description is just the repository name or id.
     */
    @DefaultMessage("%s")
    String description(String repository);
  }
}
