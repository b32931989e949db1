package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import java.util.List;
import java.util.Optional;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * How the components of repositories are scanned as applications, keyed by repository, namespace and name.
 */
public interface ComponentApplicationScanDAO
    extends DataAccess
{
  List<ComponentApplicationScan> browse(@Param("repositoryId") EntityId repositoryId);

  Optional<ComponentApplicationScan> find(
      @Param("repositoryId") EntityId repositoryId,
      @Param("namespace") String namespace,
      @Param("name") String name);

  void create(ComponentApplicationScanData data);

  /**
   * @return the number of scans updated (none when the key is not saved)
   */
  int update(ComponentApplicationScanData data);

  void delete(
      @Param("repositoryId") EntityId repositoryId,
      @Param("namespace") String namespace,
      @Param("name") String name);
}
