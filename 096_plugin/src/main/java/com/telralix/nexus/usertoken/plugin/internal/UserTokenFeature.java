/*
 * Licensing feature, with id usertoken, that the capability's activation condition checks. Its
 * name, short name and description are read once from the message bundle into static constants,
 * and the getters return those constants.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Feature for {@link UserTokenCapability}.
 *
 */
@Named(UserTokenFeature.ID)
public class UserTokenFeature
    extends AbstractFeature
{
  @NonNls
  public static final String ID = "usertoken";

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * These initializers depend on messages being declared above them. If they were moved above it,
   * they would read a null field and class initialization would fail.
   */
  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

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

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token Plugin")
    String description();

    @DefaultMessage("User Token")
    String name();

    @DefaultMessage("User Token")
    String shortName();

  }
}
