/*
 * Takes part in instance configuration only on export: it reads every stored blob store change
 * record and adds them as one list XO. Applying configuration to an instance does nothing and
 * reports no statuses. The type id and XO class it reports both come from the list XO, tying this
 * source to that entry.
 */
package com.telralix.nexus.repository.move.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.move.configuration.model.ChangeRepositoryBlobStoreConfigurationListXO;

import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
@ConditionalOnEdition(pro = true)
public class ChangeRepositoryBlobStoreConfigurationSource
    extends AbstractConfigurationSource
{
  /**
   * Read only in applyToExport, once per export.
   */
  private final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore;

  @Autowired
  public ChangeRepositoryBlobStoreConfigurationSource(
      ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore)
  {
    this.changeRepositoryBlobStoreStore = changeRepositoryBlobStoreStore;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(InstanceConfigurationXO instanceConfigurationXO) {
    // Nothing is applied; this type is only exported
    return Collections.emptyList();
  }

  @Override
  public void applyToExport(InstanceConfigurationXO instanceConfigurationXO) {
    // Reads the store at export time, so the export reflects the records present at that moment
    // rather than a cached copy.
    instanceConfigurationXO.addConfigurationXO(
        ChangeRepositoryBlobStoreConfigurationListXO.from(changeRepositoryBlobStoreStore.list())
    );
  }

  @Override
  public String getConfigurationTypeId() {
    // Uses the list XO's own constant so this source and the entries it writes always carry the
    // same id.
    return ChangeRepositoryBlobStoreConfigurationListXO.TYPE_ID;
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return ChangeRepositoryBlobStoreConfigurationListXO.class;
  }
}
