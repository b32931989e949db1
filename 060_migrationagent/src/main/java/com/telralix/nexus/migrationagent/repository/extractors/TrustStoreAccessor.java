/*
 * Answers whether a repository has a trust store enabled by building a trust-store key from the
 * repository's id alone and asking the injected TrustStore. The constructor rejects a null
 * TrustStore at once, so the check never runs without one.
 */
package com.telralix.nexus.migrationagent.repository.extractors;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ssl.model.RepositoryTrustStoreKey;
import com.telralix.nexus.ssl.plugin.TrustStore;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

class TrustStoreAccessor
    extends ComponentSupport
{
  private final TrustStore trustStore;

  @Inject
  TrustStoreAccessor(final TrustStore trustStore) {
    this.trustStore = Preconditions.checkNotNull(trustStore);
  }

  /**
   * See if there is a truststore associated with the repository.
   */
  boolean isEnabledFor(final Repository repository) {
    return trustStore.isEnabledFor(RepositoryTrustStoreKey.repositoryTrustStoreKey(repository.getId()));
  }
}
