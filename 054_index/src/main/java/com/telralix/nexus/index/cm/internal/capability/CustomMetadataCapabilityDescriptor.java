/*
 * Describes the custom metadata capability type to the capability framework: its type id, display
 * name, empty form and about text. The validators allow at most one capability of this type to
 * exist at a time.
 */
package com.telralix.nexus.index.cm.internal.capability;

import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * CustomMetadata capability descriptor.
 *
 */
@Named(CustomMetadataCapabilityDescriptor.TYPE_ID)
@Singleton
public class CustomMetadataCapabilityDescriptor
  extends CapabilityDescriptorSupport
{
  public static final String TYPE_ID = "custom-metadata";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static interface Messages
    extends MessageBundle
  {
    @DefaultMessage("Custom Metadata")
    String name();
  }

  /**
   * Message bundle whose default name() text is "Custom Metadata".
   */
  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public Validator validator() {
    // Applied when a capability is created: creation fails if one of this type already exists.
    return validators().capability().uniquePer(TYPE);
  }

  public Validator validator(final CapabilityIdentity id) {
    // Used for an existing capability, whose own id is excluded so it does not collide with
    // itself.
    return validators().capability().uniquePerExcluding(id, TYPE);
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
    // A fresh empty list, since the configuration accepts no properties.
    return Lists.newArrayList();
  }

  @Override
  protected String renderAbout() throws Exception {
    // About text comes from the custom-metadata-about.vm template.
    return render("custom-metadata-about.vm");
  }

}
