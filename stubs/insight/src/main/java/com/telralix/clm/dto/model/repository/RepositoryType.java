// Stand-in for the policy server client's data model: the kind of a repository.
package com.telralix.clm.dto.model.repository;

public enum RepositoryType
{
  hosted,
  proxy,
  group
}
