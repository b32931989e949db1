/*
 * Migrates raw hosted repositories, requesting MD5 and SHA-1 hashes for ingested blobs. Each
 * change maps to one component and one asset that share the change's asset name, with the
 * component's namespace taken from the change's component group. Deletion removes that name
 * through the raw content facet.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.content.raw.RawContentFacet;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.hash.HashAlgorithm.MD5;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Qualifier("raw-hosted")
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(pro = true, community = true)
public class RawHostedRepositoryMigrator
    extends DatastoreRepositoryMigratorSupport
{

  @Override
  protected @Nullable Asset getIngestedContent(final ChangeEntryXO change) {
    RawContentFacet facet = getRepository().facet(RawContentFacet.class);
    String componentName = getAssetName(change);
    String componentGroup = change.getChange().getComponent().getGroup();
    // The group is passed as the namespace unchanged, with no null-to-empty conversion.
    FluentComponent component = facet.components().name(componentName).namespace(componentGroup).getOrCreate();
    return component.asset(componentName).save();
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return ImmutableList.of(MD5, SHA1);
  }

  @Override
  protected void delete(final ChangeEntryXO change) throws IOException {
    RawContentFacet facet = getRepository().facet(RawContentFacet.class);
    facet.delete(getAssetName(change));
  }

  @Override
  protected void recordMetadata(final ChangeEntryXO change) {
    getIngestedContent(change);
  }
}
