/*
 * Declares the user token licence feature: its id, plus a name and description taken from a
 * message bundle with English defaults. The constructor registers the bean as a sub-feature of the
 * professional feature, so that feature must be available for this bean to be created. Like the
 * other beans here, it exists only in the pro and cloud editions.
 */
package com.telralix.nexus.bootstrap.entrypoint.usertoken;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The licence feature of user tokens. Constructing this bean registers it with the professional feature, so
 * singleton scope keeps that to one registration.
 */
@Component
@Scope("singleton")
@Qualifier(UserTokenFeature.ID)
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenFeature
    extends AbstractNexusFeature
{
  /**
   * Also serves as the bean qualifier, so a lookup by this id finds this bean.
   */
  public static final String ID = "usertoken";

  private static final Messages messages = I18N.create(Messages.class);

  @Autowired
  public UserTokenFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    nexusProfessionalFeature.registerSubFeature(this);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return messages.name();
  }

  @Override
  public String getDescription() {
    return messages.description();
  }

  @Override
  public String getShortName() {
    // The short name reuses the full name text.
    return messages.name();
  }

  /**
   * I18N resolves these methods to text, and DefaultMessage supplies the text when no bundle
   * overrides it.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token")
    String name();

    @DefaultMessage("User Token Plugin")
    String description();
  }
}
