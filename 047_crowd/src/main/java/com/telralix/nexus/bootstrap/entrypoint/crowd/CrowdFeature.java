/*
 * Declares the Crowd licence feature with a fixed id and localised names. Its constructor
 * registers the instance as a sub-feature of the professional feature, so the singleton scope
 * means only one registration happens.
 */
package com.telralix.nexus.bootstrap.entrypoint.crowd;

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
 * The licence feature of Crowd. Constructing this bean registers it with the professional feature, so singleton
 * scope keeps that to one registration.
 */
@Component
@Scope("singleton")
@Qualifier(CrowdFeature.ID)
@ConditionalOnEdition(pro = true)
public class CrowdFeature
    extends AbstractNexusFeature
{
  public static final String ID = "crowd";

  /**
   * Names come from a message bundle, with the default messages below as fallback.
   */
  private static final Messages messages = I18N.create(Messages.class);

  @Autowired
  public CrowdFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Each instance constructed registers itself again.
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
    return messages.shortName();
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Crowd Plugin")
    String description();

    @DefaultMessage("Crowd")
    String name();

    @DefaultMessage("Crowd")
    String shortName();
  }
}
