/*
 * Data-access methods over per-node support zip rows keyed by node id: create, read, update and
 * remove one row, or browse rows.
 */
package com.telralix.nexus.distributed.internal.supportzip.store;

import java.util.Optional;

import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Support zip entries of the nodes (table {@code support_zip_info}), one per node.
 */
public interface SupportZipInfoDAO
    extends DataAccess
{
  void createSupportZipInfo(SupportZipInfoData data);

  Optional<SupportZipInfoData> readSupportZipInfo(@Param("nodeId") String nodeId);

  int updateSupportZipInfo(SupportZipInfoData data);

  int removeSupportZipInfo(@Param("nodeId") String nodeId);

  Continuation<SupportZipInfoData> browse();

  /**
   * A page resumes after the continuation token, which each SupportZipInfoData gives as its node
   * id.
   */
  Continuation<SupportZipInfoData> browse(@Param("limit") int limit, @Param("continuationToken") String continuationToken);
}
