/*
 * Stand-in for the host's firewall events: a format asks which versions of a repository's components are
 * quarantined; a subscriber completes the result.
 */
package org.sonatype.nexus.repository.firewall.event;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.sonatype.nexus.repository.vulnerability.AuditRepositoryComponent;

public class QuarantinedComponentVersionsRequest
{
  private final String repositoryName;

  private final List<AuditRepositoryComponent> repositoryComponents;

  private final CompletableFuture<QuarantinedComponentVersions> quarantinedResult = new CompletableFuture<>();

  public QuarantinedComponentVersionsRequest(
      final String repositoryName,
      final List<AuditRepositoryComponent> repositoryComponents)
  {
    this.repositoryName = repositoryName;
    this.repositoryComponents = List.copyOf(repositoryComponents);
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public List<AuditRepositoryComponent> getRepositoryComponents() {
    return repositoryComponents;
  }

  public CompletableFuture<QuarantinedComponentVersions> getQuarantinedResult() {
    return quarantinedResult;
  }
}
