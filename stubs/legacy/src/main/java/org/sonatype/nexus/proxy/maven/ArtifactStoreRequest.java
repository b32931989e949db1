/*
 * Stand-in for the older host's repository API: a request for the item of a Maven artifact (by path or coordinates)
 * in a Maven repository.
 */
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.gav.Gav;

public class ArtifactStoreRequest
    extends ResourceStoreRequest
{
  private final MavenRepository mavenRepository;

  private final Gav gav;

  public ArtifactStoreRequest(final MavenRepository repository, final String path, final boolean localOnly) {
    super(path);
    this.mavenRepository = repository;
    this.gav = repository.getGavCalculator().pathToGav(path);
  }

  public ArtifactStoreRequest(final MavenRepository repository, final Gav gav, final boolean localOnly) {
    this(repository, gav, localOnly, false);
  }

  public ArtifactStoreRequest(final MavenRepository repository, final Gav gav, final boolean localOnly,
                              final boolean remoteOnly)
  {
    super(repository.getGavCalculator().gavToPath(gav));
    this.mavenRepository = repository;
    this.gav = gav;
  }

  public MavenRepository getMavenRepository() {
    return mavenRepository;
  }

  public Gav getGav() {
    return gav;
  }
}
