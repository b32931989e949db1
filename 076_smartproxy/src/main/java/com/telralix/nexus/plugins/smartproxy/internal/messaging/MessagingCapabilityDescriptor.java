/*
 * Describes the messaging capability type: its identifier, name, about page and tag, with no form
 * fields. Its validator allows at most one capability of this type, which matches the single
 * shared messaging system that the capability starts and stops.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Messaging {@link Capability} descriptor.
 *
 */
@Named(MessagingCapabilityDescriptor.TYPE_ID)
@Singleton
public class MessagingCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  /**
   * Connector capabilities wait for a capability of the type built from this id to be active
   * before they activate.
   */
  public static final String TYPE_ID = "smartproxy.messaging";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private interface Messages
      extends MessageBundle
  {
    @MessageBundle.DefaultMessage("Smart Proxy: Messaging")
    String name();
  }

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public Validator validator() {
    // Rejects a second messaging capability, since each one would start and stop the same
    // messaging system.
    return validators().capability().uniquePer(TYPE);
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
    // There are no settings to enter, which matches a configuration that reads no properties.
    return Collections.emptyList();
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("smartproxy.messaging-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }
}
