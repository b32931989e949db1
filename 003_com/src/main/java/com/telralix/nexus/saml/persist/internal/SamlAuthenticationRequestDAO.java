/*
 * Data access for SamlAuthenticationRequestData: create, plus read and delete by an id parameter,
 * and prune, which takes a cutoff time bound as deleteBefore and returns an int count.
 */
package com.telralix.nexus.saml.persist.internal;

import java.time.OffsetDateTime;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * {@link SamlAuthenticationRequestData} {@link DataAccess}
 *
 */
public interface SamlAuthenticationRequestDAO
    extends DataAccess
{
  void create(@Param("request") SamlAuthenticationRequestData request);

  void delete(@Param("id") String id);

  SamlAuthenticationRequestData read(@Param("id") String id);

  int prune(@Param("deleteBefore") OffsetDateTime deleteBeforeTime);
}
