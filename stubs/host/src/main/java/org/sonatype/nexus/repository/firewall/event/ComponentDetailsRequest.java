/*
 * Stand-in for the host's firewall events: a format asks for the catalog dates of a component's versions (by
 * package URL); a subscriber completes the result.
 */
package org.sonatype.nexus.repository.firewall.event;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ComponentDetailsRequest
{
  private final String name;

  private final List<String> packageUrls;

  private final CompletableFuture<Map<String, Date>> result = new CompletableFuture<>();

  public ComponentDetailsRequest(final String name, final Collection<String> packageUrls) {
    this.name = name;
    this.packageUrls = List.copyOf(packageUrls);
  }

  public String getName() {
    return name;
  }

  public List<String> getPackageUrls() {
    return packageUrls;
  }

  public CompletableFuture<Map<String, Date>> getResult() {
    return result;
  }
}
