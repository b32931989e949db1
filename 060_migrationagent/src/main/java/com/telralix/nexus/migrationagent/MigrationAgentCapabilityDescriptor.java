/*
 * Describes the migration agent capability type to the capability framework. This covers its type
 * id, display name, category tag, about page and a single required password field for the access
 * token. The validator allows at most one capability of this type. The token field starts with a
 * freshly generated random hex string, so a new form is pre-filled with a usable token.
 */
package com.telralix.nexus.migrationagent;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.util.Tokens;
import org.sonatype.sisu.goodies.crypto.RandomBytesGenerator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Upgrade: Agent capability descriptor.
 */
@Named("migrationagent")
@Singleton
public class MigrationAgentCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  public static final String TYPE_ID = "migrationagent";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * The form field is keyed by this name, so the saved property map carries the token under
   * "accessToken".
   */
  public static final String P_ACCESS_TOKEN = "accessToken";

  private static final Messages messages = I18N.create(Messages.class);

  private final FormField accessToken;

  @Inject
  public MigrationAgentCapabilityDescriptor(final RandomBytesGenerator randomBytes) {
    Preconditions.checkNotNull(randomBytes);

    // Exposed and not hidden, so the type is offered in the capability list for users to create.
    setExposed(true);

    setHidden(false);

    // The trailing true marks the field as mandatory, so a capability cannot be saved without a
    // token.
    this.accessToken = new PasswordFormField(
        P_ACCESS_TOKEN,
        messages.accessTokenLabel(),
        messages.accessTokenHelp(),
        true
    )
    {
      @Override
      public String getInitialValue() {
        // default to a random hex-encoded token
        byte[] bytes = randomBytes.generate(64);
        return Tokens.encodeHexString(bytes);
      }
    };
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
    return ImmutableList.of(accessToken);
  }

  @Override
  public Validator validator() {
    // A second capability of the same type fails validation, which keeps a single access token per
    // server.
    return validators().capability().uniquePer(TYPE);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("migrationagent-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag(messages.category()));
  }

  private interface Messages extends MessageBundle {
    @DefaultMessage("Upgrade: Agent")
    String name();

    @DefaultMessage("Upgrade")
    String category();

    @DefaultMessage("Access Token")
    String accessTokenLabel();

    @DefaultMessage("Remote access-token.")
    String accessTokenHelp();
  }
}
