/*
 * Describes the CLM SSL capability type to the capability framework: its type id, display name,
 * empty form, about page and Security tag.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;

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
 * SSL Capability Descriptor for CLM.
 *
 */
@Named("ssl.key.clm")
@Singleton
public class ClmSSLCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  public static final String TYPE_ID = "ssl.key.clm";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public Validator validator() {
    // Allows only one capability of this type per instance, which fits ClmSSLCapabilityManager.get
    // returning the first match.
    return validators().capability().uniquePer(TYPE);
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @SuppressWarnings("boxing")
  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    // No form fields, matching the configuration, which has no settings to edit.
    return Lists.newArrayList();
  }

  @Override
  protected String renderAbout() throws Exception {
    // Renders the template named "ssl.key.clm-about.vm".
    return render(TYPE_ID + "-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(
        Tag.categoryTag("Security")
    );
  }

  private static interface Messages
      extends MessageBundle
  {
    @MessageBundle.DefaultMessage("SSL: IQ Server")
    String name();
  }
}
