/*
 * Describes the Smart Proxy identity capability type to the capability framework. It supplies the
 * type id, a localized name, an empty form, an about page rendered from a template and a "Smart
 * Proxy" category tag. Its validator allows at most one capability of this type.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named(IdentityCapabilityDescriptor.TYPE_ID)
@Singleton
public class IdentityCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "smartproxy.security.identity";

  /**
   * Derived from TYPE_ID, so the injection name and the capability type always agree.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy: Identity")
    String name();
  }

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public Validator validator() {
    // The uniqueness validator makes a second capability of this type fail validation.
    return super.validators().capability().uniquePer(TYPE);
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
    // With no form fields, no properties are collected, which matches the configuration class that
    // reads none.
    return Collections.emptyList();
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("smartproxy.security.identity-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }
}
