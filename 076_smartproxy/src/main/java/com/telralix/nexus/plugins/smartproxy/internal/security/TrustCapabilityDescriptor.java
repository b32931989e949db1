/*
 * Describes the Smart Proxy trust capability type: its type id, localized name and tag. The form
 * has one required PEM text area keyed by the configuration's CERTIFICATE constant. Both validator
 * methods return a PemValidator on that key, so creation and update are checked alike and both run
 * through that single validator. There is no uniqueness rule, so several trust capabilities can
 * coexist, one per certificate.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.TextAreaFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named(TrustCapabilityDescriptor.TYPE_ID)
@Singleton
public class TrustCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "smartproxy.security.trust";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy: Trust")
    String name();

    @DefaultMessage("Certificate")
    String certificateLabel();

    @DefaultMessage("Trust certificate in PEM format")
    String certificateHelp();
  }

  private static final Messages messages = I18N.create(Messages.class);

  private final FormField certificate;

  public TrustCapabilityDescriptor() {
    // The final true makes the text area required. Its id matches the property key that
    // TrustCapabilityConfiguration and PemValidator use.
    certificate = new TextAreaFormField(TrustCapabilityConfiguration.CERTIFICATE, messages.certificateLabel(),
        messages.certificateHelp(), true);
  }

  @Override
  public Validator validator() {
    // Builds a new validator on each call, checking only that the certificate decodes as PEM.
    return new PemValidator(TrustCapabilityConfiguration.CERTIFICATE);
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // The capability identity is ignored, so updates get the same PEM check as creation.
    return validator();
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
    return Arrays.asList(certificate);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("smartproxy.security.trust-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }
}
