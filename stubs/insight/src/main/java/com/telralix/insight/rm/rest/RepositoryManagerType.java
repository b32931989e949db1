// Stand-in for the policy server's REST client: the kind of repository manager a repository belongs to.
package com.telralix.insight.rm.rest;

public enum RepositoryManagerType
{
  NEXUS
}
