/*
 * Describes the Smart Proxy licensing feature. Its ID is a fixed constant, while the name, short
 * name and description come from a localized message bundle whose @DefaultMessage texts give the
 * default wording, and the getters return those values.
 */
package com.telralix.nexus.plugins.smartproxy;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Smart-Proxy licensing feature.
 */
@Named(SmartProxyFeature.ID)
@Singleton
public class SmartProxyFeature
    extends AbstractFeature
{
  @NonNls
  public static final String ID = "smartproxy";

  //
  // Localized text
  //

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy")
    String name();

    @DefaultMessage("Smart Proxy")
    String shortName();

    @DefaultMessage("Smart Proxy Plugin")
    String description();
  }

  /**
   * Must stay above the three constants below, because static fields initialize in textual order
   * and those constants read from this bundle.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  public String getId() {
    return ID;
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  public String getShortName() {
    return SHORT_NAME;
  }
}
