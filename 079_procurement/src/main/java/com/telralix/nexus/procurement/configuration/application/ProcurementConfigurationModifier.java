/*
 * Turns off automatic blocking for every repository that procurement manages, by editing each
 * repository's external configuration in the loaded core configuration model. apply walks all
 * repositories, asks ProcurementConfiguration whether each ID is procured, and forces the
 * "autoBlockActive" child to "false", adding the child when it is absent. It returns true only if
 * at least one value was actually changed, so a model that already has every procured repository
 * set to "false" is reported as unmodified.
 */
package com.telralix.nexus.procurement.configuration.application;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.application.ConfigurationModifier;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.Configuration;

/**
 * Fixes up an existing nexus.xml configuration as follows:
 * <p/>
 * 1. Anything that has been procured will have automatic blocking disabled
 */
@Singleton
@Named("procurement")
public class ProcurementConfigurationModifier
    implements ConfigurationModifier
{
  /**
   * Name of the child element under a repository's external configuration that holds the
   * auto-block flag; package-visible so other code in the package can refer to the same element
   * name.
   */
  static final String AUTO_BLOCK = "autoBlockActive";

  /**
   * The literal "false", compared with and written as the element's text value.
   */
  private static final String FALSE = String.valueOf(false);

  private final ProcurementConfiguration procurementConfiguration;

  @Inject
  public ProcurementConfigurationModifier(final ProcurementConfiguration procurementConfiguration) {
    this.procurementConfiguration = Preconditions.checkNotNull(procurementConfiguration);
  }

  @Override
  public boolean apply(final Configuration cfg) {
    // Becomes true only when a value is added or changed. Examples: a missing child is added as
    // "false" (true); "true" is overwritten (true); "false" already present is skipped (stays
    // false).
    boolean modified = false;
    for (final CRepository repo : cfg.getRepositories()) {
      if (procurementConfiguration.isRepositoryProcured(repo.getId())) {
        // Assumes the external configuration object is an Xpp3Dom tree.
        Xpp3Dom extCfg = (Xpp3Dom) repo.getExternalConfiguration();
        Xpp3Dom autoBlock = extCfg.getChild(AUTO_BLOCK);
        if (autoBlock == null) {
          autoBlock = new Xpp3Dom(AUTO_BLOCK);
          extCfg.addChild(autoBlock);
        }
        else if (FALSE.equals(autoBlock.getValue())) {
          // Already disabled, so leave it alone and do not mark the model as modified.
          continue;
        }
        autoBlock.setValue(FALSE);
        modified = true;
      }
    }
    return modified;
  }
}
