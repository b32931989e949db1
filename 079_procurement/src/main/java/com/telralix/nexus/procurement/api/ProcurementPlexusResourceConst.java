/*
 * Names the path-template key that procurement REST resources use for a repository id.
 */
package com.telralix.nexus.procurement.api;

public interface ProcurementPlexusResourceConst
{
  public static final String REPOSITORY_ID_KEY = "repositoryIdKey";
}
