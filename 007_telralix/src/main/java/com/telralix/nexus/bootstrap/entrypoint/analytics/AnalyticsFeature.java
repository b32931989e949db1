/*
 * Defines the analytics licence feature: its id, plus a name, short name and description taken
 * from a message bundle that has default texts. The texts are resolved once, when the class loads,
 * and every getter returns those cached strings.
 */
package com.telralix.nexus.bootstrap.entrypoint.analytics;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The licence feature of analytics submission. Constructing this bean registers it with the professional feature,
 * so singleton scope keeps that to one registration.
 */
@Scope("singleton")
@Qualifier(AnalyticsFeature.ID)
@Component
public class AnalyticsFeature
    extends AbstractNexusFeature
{
  /**
   * This constant also serves as the bean qualifier, so the feature id and the injection name stay
   * the same.
   */
  public static final String ID = "analytics";

  /**
   * This field must stay above the three text fields, because static fields initialize top to
   * bottom and those fields read from messages.
   */
  private static final Messages messages = I18N.create(Messages.class);

  private static final String DESCRIPTION = messages.description();

  private static final String NAME = messages.name();

  private static final String SHORT_NAME = messages.shortName();

  @Autowired
  public AnalyticsFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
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
   * Each method supplies one text. The annotation gives the text used by default, and the name and
   * short name share the same default.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Usage analytics submitted to the vendor")
    String description();

    @DefaultMessage("Analytics")
    String name();

    @DefaultMessage("Analytics")
    String shortName();
  }
}
