/*
 * Stores per-node support zip records through the DAO that ConfigStoreSupport provides, and each
 * public method runs one DAO call inside a transaction. Records are read and removed by node id,
 * and can be listed in full or page by page with a continuation token.
 */
package com.telralix.nexus.distributed.internal.supportzip.store;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the Spring "mybatis" qualifier, so injection points asking for that qualifier
 * get this store.
 */
@Singleton
@Component
@Qualifier("mybatis")
@ConditionalOnEdition(pro = true)
public class SupportZipInfoStore extends ConfigStoreSupport<SupportZipInfoDAO> {

  @Inject
  public SupportZipInfoStore(final DataSessionSupplier dataSessionSupplier) {
    super(dataSessionSupplier);
  }

  @Transactional
  public void createSupportZipInfo(final SupportZipInfoData data) {
    dao().createSupportZipInfo(data);
  }

  @Transactional
  public Optional<SupportZipInfoData> readSupportZipInfo(final String nodeId) {
    return dao().readSupportZipInfo(nodeId);
  }

  @Transactional
  public int updateSupportZipInfo(final SupportZipInfoData data) {
    // The DAO's int result is returned unchanged.
    return dao().updateSupportZipInfo(data);
  }

  @Transactional
  public int removeSupportZipInfo(final String nodeId) {
    return dao().removeSupportZipInfo(nodeId);
  }

  @Transactional
  public List<SupportZipInfoData> list() {
    // Copying puts the whole result in an immutable list that callers cannot modify; Guava's
    // copyOf throws if any element is null.
    return ImmutableList.copyOf(dao().browse());
  }

  @Transactional
  public Continuation<SupportZipInfoData> browse(final int limit, final String continuationToken) {
    // Limit and token go to the DAO unchanged, and it does the paging.
    return dao().browse(limit, continuationToken);
  }

}
