/*
 * Describes the health-check SSL capability type to the capability framework. It gives the type
 * id, a display name from a message bundle, an empty form, an about page rendered from a template
 * named after the type id, and a "Security" category tag. The same TYPE constant is used by the
 * capability manager to find and add capabilities of this kind.
 */
package com.telralix.nexus.plugins.healthcheck.internal.ssl;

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
 * Capability descriptor for the Health Check SSL truststore capability;
 * only one such capability may be added.
 */
@Named(HealthCheckCapabilityDescriptor.TYPE_ID)
@Singleton
public class HealthCheckCapabilityDescriptor
  extends CapabilityDescriptorSupport
  implements Taggable
{

  /**
   * This id is also the bean name of the capability and of this descriptor, the prefix of the
   * about template and the base of TYPE, so changing it changes all four.
   */
  public static final String TYPE_ID = "ssl.key.healthcheck";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public Validator validator()
  {
    // The uniqueness check is keyed on TYPE, so a second capability of this type fails validation.
    return validators().capability().uniquePer(TYPE);
  }

  @Override
  public CapabilityType type()
  {
    return TYPE;
  }

  @Override
  public String name()
  {
    return messages.name();
  }

  @Override
  public List<FormField> formFields()
  {
    // No form fields, which fits the configuration's empty property map.
    return Lists.newArrayList();
  }

  @Override
  protected String renderAbout()
      throws Exception
  {
    // With the current id this renders "ssl.key.healthcheck-about.vm".
    return render(TYPE_ID + "-about.vm");
  }

  @Override
  public Set<Tag> getTags()
  {
    // Groups the capability with others under the "Security" category.
    return Tag.tags(Tag.categoryTag("Security"));
  }

  private static interface Messages
      extends MessageBundle
  {

    /**
     * Fallback text shown when the bundle supplies no other message for name().
     */
    @DefaultMessage("SSL: Health Check")
    String name();

  }
}
