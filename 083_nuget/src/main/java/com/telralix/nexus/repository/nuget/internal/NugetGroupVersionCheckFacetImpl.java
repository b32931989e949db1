/*
 * Decides which NuGet protocol versions a group repository can serve, based on the versions set on
 * its proxy members. The answer is worked out on the first versionSupported call and cached in a
 * field. The event handler clears that cache for each event from a non-hosted NuGet repository, so
 * the next call works it out again.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.NugetVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Facet.Exposed
@Scope("prototype")
public class NugetGroupVersionCheckFacetImpl
    extends FacetSupport
{
  private static final String PROXY_CONFIG_KEY = "proxy";

  private Set<NugetVersion> supportedVersions;

  public boolean versionSupported(NugetVersion requestVersion) {
    // The field is read once into a local, so a concurrent reset to null by on() cannot make the
    // later contains call see null.
    Set<NugetVersion> versions = supportedVersions;
    if (versions == null) {
      versions = calculateVersionsSupported();
      supportedVersions = versions;
    }
    return versions.contains(requestVersion);
  }

  private Set<NugetVersion> calculateVersionsSupported() {
    GroupFacet groupFacet = getRepository().facet(GroupFacet.class);
    List<Repository> repositories = groupFacet.allMembers();

    Set<NugetVersion> membersVersions = repositories.stream()
        .filter(r -> r.getType() instanceof ProxyType)
        .map(this::getNugetProxyVersion)
        .collect(Collectors.toSet());

    // Proxy versions are collected into a set, so this switch counts distinct versions. With no
    // proxy members, both V2 and V3 are allowed, and when the proxies share one version, only that
    // version is allowed. For example, one V2 proxy and one V3 proxy give a size of 2 and an empty
    // set, so every version is rejected.
    switch (membersVersions.size()) {
      case 0:
        return new HashSet<>(Arrays.asList(NugetVersion.V2, NugetVersion.V3));
      case 1:
        return membersVersions;
      default:
        return Collections.emptySet();
    }
  }

  private NugetVersion getNugetProxyVersion(Repository repository) {
    // A proxy without a nugetVersion attribute counts as V3, and a value that matches no
    // NugetVersion constant makes valueOf throw IllegalArgumentException.
    String nugetVersionAttribute = repository.getConfiguration()
        .attributes("nugetProxy")
        .get("nugetVersion", String.class, NugetVersion.V3.toString());
    return NugetVersion.valueOf(nugetVersionAttribute);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryEvent event) {
    Repository repository = event.getRepository();

    if (repository.getFormat().getValue().equals(NugetFormat.NAME)
        && !(repository.getType() instanceof HostedType)) {
      supportedVersions = null;
    }
  }
}
