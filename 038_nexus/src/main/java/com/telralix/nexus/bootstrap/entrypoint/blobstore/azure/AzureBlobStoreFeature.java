/*
 * Defines the Azure blob store as a licensable feature: Spring creates one singleton that
 * registers itself with the professional feature when it is built, and reports its name,
 * description and short name from a localized message bundle.
 */
package com.telralix.nexus.bootstrap.entrypoint.blobstore.azure;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(value = SCOPE_SINGLETON)
@Qualifier(value = AzureBlobStoreFeature.ID)
public class AzureBlobStoreFeature
    extends AbstractNexusFeature
{

  public static final String ID = "azureBlobStore";

  @Autowired
  public AzureBlobStoreFeature(
      final NexusProfessionalFeature nexusProfessionalFeature)
  {
    nexusProfessionalFeature.registerSubFeature(this);
  }

  public String getId() {
    return ID;
  }

  /**
   * Must stay above the three constants below, since static initializers run top to bottom and
   * reading messages before assignment would throw during class loading.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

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
   * Each method falls back to its DefaultMessage text when no bundle entry overrides it.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Azure Blob Store")
    String description();

    @DefaultMessage("Azure Blob Store")
    String name();

    @DefaultMessage("Azure Blob Store")
    String shortName();
  }
}
