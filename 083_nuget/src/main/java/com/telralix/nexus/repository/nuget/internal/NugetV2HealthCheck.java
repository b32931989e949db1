/*
 * Health check that reports unhealthy, listing their names, when any started nuget repository has
 * its nugetProxy nugetVersion attribute set to V2, and healthy otherwise. When the repository
 * manager throws InvalidStateException while browsing, the check reports healthy instead of
 * failing.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.collect.Streams;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetVersion;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.stateguard.InvalidStateException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nuget {@link HealthCheck} for detection of NuGet version 2 repositories
 */
@Component
@Qualifier("NuGet V2 repositories")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2HealthCheck
    extends HealthCheck
{
  private final RepositoryManager repositoryManager;

  /**
   * The %s receives the matching names joined by a comma and a space.
   */
  public static final String NUGET_V2_REPOS_PRESENT_ERROR =
      "Migrate the following NuGet version 2 repositories to NuGet version 3: %s";
  public static final String NUGET_V2_HEALTHY_MESSAGE = "No NuGet version 2 repositories found.";

  @Autowired
  public NugetV2HealthCheck(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  /**
   * Reports unhealthy when started NuGet version 2 repositories are found, otherwise healthy.
   */
  @Override
  protected Result check() {
    try {
      Iterable<Repository> repositories = repositoryManager.browse();
      // Filters apply in order: started repositories only, then format nuget, then a nugetProxy
      // nugetVersion equal to V2; any other value, including null, drops the repository.
      List<String> nugetV2RepositoriesNames = Streams.stream(repositories)
          .filter(Repository::isStarted)
          .filter(r -> "nuget".equals(r.getFormat().getValue()))
          .filter(r -> NugetVersion.V2.name().equals(
              r.getConfiguration().attributes("nugetProxy").get("nugetVersion",
                  String.class)))
          .map(Repository::getName)
          .collect(Collectors.toList());

      // With repositories a and b matching, the result is unhealthy with the message ending in
      // version 3: a, b; an empty list gives the healthy message.
      return nugetV2RepositoriesNames.isEmpty() ? Result.healthy(NUGET_V2_HEALTHY_MESSAGE) :
          Result.unhealthy(String.format(NUGET_V2_REPOS_PRESENT_ERROR, StringUtils.join(nugetV2RepositoriesNames, ", ")));
    }
    catch (InvalidStateException e) { // during startup repositories may not be accessible
      // Only InvalidStateException is caught here; other exceptions propagate to the HealthCheck
      // framework, which reports them as unhealthy.
      return Result.healthy("Repositories initializing...");
    }
  }
}
