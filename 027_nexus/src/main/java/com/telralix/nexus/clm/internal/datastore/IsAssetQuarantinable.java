/*
 * Decides whether an asset in a repository falls under quarantine. It does only when the
 * repository has a stored quarantine-enabled time and the asset's blob was created at or after one
 * second past that time. Assets without a blob, and repositories with no stored time, are never
 * quarantinable.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.RepositoryAttributeStorage;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.function.BiPredicate;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(value = SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class IsAssetQuarantinable
    extends ComponentSupport
    implements BiPredicate<Repository, Asset>
{
  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Autowired
  public IsAssetQuarantinable(final RepositoryAttributeStorage repositoryAttributeStorage) {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
  }

  @Override
  public boolean test(final Repository repository, final Asset asset) {
    checkNotNull(repository);
    checkNotNull(asset);

    OffsetDateTime quarantineEnabledTime = getQuarantineEnabledTime(repository);
    if (quarantineEnabledTime != null) {
      OffsetDateTime lastUpdated = asset.blob().map(AssetBlob::blobCreated).orElse(null);
      if (lastUpdated != null) {
        // the blob must be created at least one second after quarantine was enabled
        OffsetDateTime quarantineThreshold = quarantineEnabledTime.plusSeconds(1);
        // Example: enabled at 12:00:00.000 gives a threshold of 12:00:01.000; a blob created at
        // 12:00:00.900 is before it and returns false, while one created exactly at 12:00:01.000
        // returns true.
        return !lastUpdated.isBefore(quarantineThreshold);
      }
    }
    return false;
  }

  private OffsetDateTime getQuarantineEnabledTime(final Repository repository) {
    Long quarantineEnabledTime = repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName());
    if (quarantineEnabledTime != null) {
      // The stored value is read as epoch milliseconds and placed in UTC; isBefore compares
      // instants, so the offset does not change results.
      return OffsetDateTime.ofInstant(Instant.ofEpochMilli(quarantineEnabledTime), ZoneOffset.UTC);
    }
    return null;
  }
}
