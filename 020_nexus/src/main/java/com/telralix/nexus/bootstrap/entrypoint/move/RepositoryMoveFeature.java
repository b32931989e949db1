/*
 * Registers the repository move feature as a sub-feature of the professional feature and supplies
 * its fixed id and its localized name, short name and description. Spring builds it as a
 * singleton, injecting the NexusProfessionalFeature whose registerSubFeature is called from the
 * constructor. The three texts are read once from a message bundle when the class is initialized,
 * and the getters only return those cached values.
 */
package com.telralix.nexus.bootstrap.entrypoint.move;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Qualifier("repositoryMove")
@Component
public class RepositoryMoveFeature
    extends AbstractNexusFeature
{
  public static final String ID = "repositoryMove";

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * Static fields initialize in order, so messages must be declared above these three lookups or
   * they would see a null bundle.
   */
  private static final String DESCRIPTION = messages.description();

  private static final String NAME = messages.name();

  private static final String SHORT_NAME = messages.shortName();

  @Autowired
  public RepositoryMoveFeature(NexusProfessionalFeature nexusProfessionalFeature) {
    // Registering in the constructor attaches the feature to its parent as soon as the bean
    // exists, before any getter is called.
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

  private interface Messages
      extends MessageBundle
  {

    @DefaultMessage("Repository Move Plugin")
    String description();

    @DefaultMessage("Repository Move")
    String name();

    @DefaultMessage("Repository Move")
    String shortName();
  }
}
