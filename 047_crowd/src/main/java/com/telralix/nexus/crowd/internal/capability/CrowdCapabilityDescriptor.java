/*
 * Describes the Crowd capability type to the capability framework: its type id, display name,
 * "Security" category tag, about page and the form used to enter its settings. The form is built
 * once in the constructor from five fields in display order, and formFields returns that same list
 * on every call. createConfig here builds a CrowdConfiguration from the property map alone,
 * without the secrets service and store that the capability itself supplies.
 */
package com.telralix.nexus.crowd.internal.capability;

import com.google.common.collect.Lists;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.CrowdConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Tag;
import org.sonatype.nexus.capability.Taggable;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.formfields.UrlFormField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A crowd capability descriptor.
 */
@AvailabilityVersion(from = "1.0")
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("crowd")
@Singleton
public class CrowdCapabilityDescriptor
    extends CapabilityDescriptorSupport<CrowdConfiguration>
    implements Taggable
{
  /**
   * The same string names the CrowdCapability component and this descriptor's qualifier.
   */
  public static final String TYPE_ID = "crowd";

  /**
   * Built once from TYPE_ID and returned by type().
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final List<FormField> formFields;

  @Inject
  public CrowdCapabilityDescriptor() {
    // Each field takes its id first and its required flag last: server URL, application name and
    // password must be filled in, while the trust store checkbox, which has no help text, and the
    // timeout are optional.
    formFields = Lists.newArrayList(
        new UrlFormField(
            "crowdServerUrl",
            messages.crowdServerUrlLabel(),
            messages.crowdServerUrlHelp(),
            true
        ),
        new CheckboxFormField(
            "useTrustStore",
            messages.useTrustStoreLabel(),
            null,
            false
        ),
        new StringTextFormField(
            "applicationName",
            messages.applicationNameLabel(),
            messages.applicationNameHelp(),
            true
        ),
        new PasswordFormField(
            "applicationPassword",
            messages.applicationPasswordLabel(),
            messages.applicationPasswordHelp(),
            true
        ),
        new NumberTextFormField(
            "httpTimeout",
            messages.httpTimeoutLabel(),
            messages.httpTimeoutHelp(),
            false
        )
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
    // Returns the list held in the field rather than a new one, so a caller changing it would
    // change what every later call sees.
    return formFields;
  }

  @Override
  protected CrowdConfiguration createConfig(final Map<String, String> properties) {
    return new CrowdConfiguration(properties);
  }

  @Override
  protected String renderAbout() throws Exception {
    // Builds the about text from the "crowd-about.vm" template through the support class's render.
    return render("crowd-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Security"));
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Crowd")
    String name();

    @DefaultMessage("Application Name")
    String applicationNameLabel();

    @DefaultMessage("The name of the Application to use when establishing a connection to the Crowd server.")
    String applicationNameHelp();

    @DefaultMessage("Application Password")
    String applicationPasswordLabel();

    @DefaultMessage("The password to use when authenticating the Application connection to the Crowd server.")
    String applicationPasswordHelp();

    @DefaultMessage("Crowd Server URL")
    String crowdServerUrlLabel();

    @DefaultMessage("The URL of the Crowd server. Example: http://localhost:8095/crowd")
    String crowdServerUrlHelp();

    @DefaultMessage("Use the Nexus Repository truststore")
    String useTrustStoreLabel();

    @DefaultMessage("Request Timeout")
    String httpTimeoutLabel();

    /**
     * The help text says zero means no connection timeout and a blank field falls back to the
     * global one; in Hc4Client a null timeout leaves the connection settings from newConfiguration
     * unchanged.
     */
    @DefaultMessage("The HTTP connection timeout (seconds) used for communication with the Crowd server." +
        " A value of zero indicates that there is no connection timeout." +
        " Leave the field blank to use the globally defined http timeout.")
    String httpTimeoutHelp();
  }
}
