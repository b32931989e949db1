/*
 * MyBatis data access for SAML user records, adding a search by user id with a row limit to the
 * standard identified-data operations.
 */
package com.telralix.nexus.saml.persist.internal;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.IdentifiedDataAccess;

public interface SamlUserDAO
    extends IdentifiedDataAccess<SamlUserData>
{
  List<SamlUserData> searchByCriteria(@Param("userId") final String userId, @Param("limit") Integer limit);
}
