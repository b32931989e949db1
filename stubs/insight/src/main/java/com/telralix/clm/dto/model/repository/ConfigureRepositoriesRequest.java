// Stand-in for the policy server client's data model: the repositories of a repository manager (product name and version) sent for onboarding.
package com.telralix.clm.dto.model.repository;

import java.util.List;

public class ConfigureRepositoriesRequest
{
  public String repositoryManagerName;

  public String repositoryManagerVersion;

  public List<RepositoryDTO> repositories;

  public ConfigureRepositoriesRequest() {
  }

  public ConfigureRepositoriesRequest(
      final String repositoryManagerName,
      final String repositoryManagerVersion,
      final List<RepositoryDTO> repositories)
  {
    this.repositoryManagerName = repositoryManagerName;
    this.repositoryManagerVersion = repositoryManagerVersion;
    this.repositories = repositories;
  }
}
