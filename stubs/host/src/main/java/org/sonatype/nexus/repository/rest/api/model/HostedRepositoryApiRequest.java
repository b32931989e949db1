/*
 * Stand-in for the host's repository REST model: a hosted repository request.
 */
package org.sonatype.nexus.repository.rest.api.model;

public class HostedRepositoryApiRequest
    extends AbstractRepositoryApiRequest
{
  private final HostedStorageAttributes storage;

  private final CleanupPolicyAttributes cleanup;

  private final ComponentAttributes component;

  public HostedRepositoryApiRequest(
      final String name,
      final String format,
      final Boolean online,
      final HostedStorageAttributes storage,
      final CleanupPolicyAttributes cleanup,
      final ComponentAttributes component)
  {
    super(name, format, "hosted", online);
    this.storage = storage;
    this.cleanup = cleanup;
    this.component = component;
  }

  public HostedStorageAttributes getStorage() {
    return storage;
  }

  public CleanupPolicyAttributes getCleanup() {
    return cleanup;
  }

  public ComponentAttributes getComponent() {
    return component;
  }
}
