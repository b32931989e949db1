/*
 * Registers SAML as a Spring singleton feature bean, qualified by its id, that attaches itself as
 * a sub-feature of the injected professional feature when it is constructed. Its id, name, short
 * name and description are fixed constants. The three text values are resolved once, during class
 * initialization, from a message bundle.
 */
package com.telralix.nexus.bootstrap.entrypoint.saml;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(SamlFeature.ID)
@Scope("singleton")
public class SamlFeature
    extends AbstractNexusFeature
{
  public static final String ID = "saml";

  @Autowired
  public SamlFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration happens inside the constructor, so the feature is attached as soon as Spring
    // creates the bean and there is no separate registration step to call.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  /**
   * Must stay above the three constants below: static fields initialize in textual order, so
   * moving it after them would leave it null when they are computed.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("SAML Plugin")
    String description();

    @DefaultMessage("SAML")
    String name();

    @DefaultMessage("SAML")
    String shortName();

  }

}
