/*
 * Stand-in for the host's firewall events: a format asks which of a repository's components are quarantined; a
 * subscriber completes the result with their paths.
 */
package org.sonatype.nexus.repository.firewall.event;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.sonatype.nexus.repository.Repository;

public class QuarantineComponentsRequestEvent
{
  private final Repository repository;

  private final List<FirewallComponent> components;

  private final CompletableFuture<List<String>> result = new CompletableFuture<>();

  public QuarantineComponentsRequestEvent(final Repository repository, final List<FirewallComponent> components) {
    this.repository = repository;
    this.components = List.copyOf(components);
  }

  public Repository getRepository() {
    return repository;
  }

  public List<FirewallComponent> getComponents() {
    return components;
  }

  public CompletableFuture<List<String>> getResult() {
    return result;
  }

  public static class FirewallComponent
  {
    private final String path;

    private final String hash;

    public FirewallComponent(final String path, final String hash) {
      this.path = path;
      this.hash = hash;
    }

    public String getPath() {
      return path;
    }

    public String getHash() {
      return hash;
    }
  }
}
