/*
 * Declares the licensing feature with id "datastore-configuration", which attaches itself as a
 * sub-feature of the professional feature when Spring constructs it. Its name, description and
 * short name are read once from an I18N message bundle whose default texts apply when no
 * translation is found.
 */
package com.telralix.nexus.bootstrap.entrypoint.datastore;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Datastore configuration
 */
@Component
@Qualifier("datastore-configuration")
@Scope("singleton")
public class DataStoreConfigurationFeature
    extends AbstractNexusFeature
{

  /**
   * The same literal is used as the bean qualifier above.
   */
  public static final String ID = "datastore-configuration";

  @Autowired
  public DataStoreConfigurationFeature(final NexusProfessionalFeature nexus_professional) {
    // Registration happens in the constructor, so the feature is attached exactly when the
    // singleton bean is created.
    nexus_professional.registerSubFeature(this);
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
    @DefaultMessage("DataStore Configuration Plugin")
    String description();

    @DefaultMessage("DataStore Configuration")
    String name();

    @DefaultMessage("DataStore Configuration")
    String shortName();
  }

  /**
   * Static initialisers run in textual order, so this must stay above the three strings below or
   * they would call into a null bundle.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();
  public static final String NAME = messages.name();
  public static final String SHORT_NAME = messages.shortName();
}
