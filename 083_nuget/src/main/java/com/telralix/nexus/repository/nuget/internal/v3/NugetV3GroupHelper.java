/*
 * Works out which paths to request from each member of a NuGet group for a given service type. It
 * reads each member's service index, keeps the resources whose type matches exactly, and strips
 * the member URL from their ids. getMembersRequestPaths and buildMetadataRequests then append the
 * part of the incoming path that follows the service type's own path. They differ in their
 * fallback: the first uses the service type's default path when the index lacks the resource, and
 * the second searches the index for registration resource variants. mergeAvailableVersions
 * combines version lists from several members into one sorted list.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.AvailableVersions;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3GroupHelper
    extends ComponentSupport
{
  /**
   * Example: if serviceType.getPath() is "/v3/registration/" and the request is
   * "/v3/registration/pkg/index.json", the suffix is "pkg/index.json". A member whose resource
   * path is "/v3/registration/" then gets one request path, formed by joining the two and adding a
   * leading slash. A member without a readable service index gets an empty list and so no
   * requests.
   */
  public List<Pair<Repository, List<String>>> getMembersRequestPaths(String requestPath,
                                                                     NugetServiceType serviceType,
                                                                     List<Repository> members)
  {
    List<Pair<Repository, List<String>>> membersServiceTypePaths = getMembersServiceTypePaths(serviceType, members);
    String requestPathSuffix = getRequestPathSuffix(requestPath, serviceType);
    return membersServiceTypePaths.stream()
        .map(pair -> {
          List<String> paths = pair.getValue();
          List<String> requestPaths = paths.stream()
              .map(path -> toRequestPath(path, requestPathSuffix))
              .collect(Collectors.toList());
          return Pair.of(pair.getKey(), requestPaths);
        })
        .collect(Collectors.toList());
  }

  private String toRequestPath(String path, String requestPathSuffix) {
    // Drops a leading all-digit segment, so "3/pkg/index.json" becomes "pkg/index.json"; only the
    // first such segment is removed.
    final String normalizedSuffix = requestPathSuffix.replaceFirst("^\\d+/", "");
    return NugetRouteConstants.URL_PATH_SEPARATOR + NugetV3ProxyUtil.joinPath(path, normalizedSuffix);
  }

  /**
   * Throws IllegalArgumentException when the path lacks the service type's prefix, so callers must
   * pass a path that was routed for that service.
   */
  public String getRequestPathSuffix(final String requestPath, NugetServiceType serviceType) {
    String serviceTypePath = serviceType.getPath();
    if (!requestPath.startsWith(serviceTypePath)) {
      throw new IllegalArgumentException(String.format("Request path %s does not start with service type path %s",
          requestPath, serviceTypePath));
    }
    return requestPath.substring(serviceTypePath.length());
  }

  public List<Pair<Repository, List<String>>> getMembersServiceTypePaths(NugetServiceType serviceType,
                                                                         List<Repository> members)
  {
    return members.stream()
        .map(member -> Pair.of(member, getPaths(member, serviceType)))
        .collect(Collectors.toList());
  }

  /**
   * Three outcomes. A member with no readable service index gets an empty list. An index without a
   * matching resource gives the service type's own path as a single fallback. Otherwise the result
   * is the paths of all matching resources.
   */
  private List<String> getPaths(Repository member, NugetServiceType serviceType) {
    Objects.requireNonNull(member);
    return getPathsByGivenServiceType(member, serviceType)
        .map(path -> transformEmptyPathsList(member, serviceType, path))
        .orElseGet(() -> reportMissingServiceIndex(member));
  }

  private List<String> reportMissingServiceIndex(final Repository member) {
    log.debug("ServiceIndex is missing in the repository {}", member.getName());
    return Collections.emptyList();
  }

  private List<String> transformEmptyPathsList(Repository member, NugetServiceType serviceType, List<String> path) {
    if (path.isEmpty()) {
      log.debug("NuGet Repository {} is missing service {} in ServiceIndex, trying a fallback service path",
          member.getName(), serviceType.getType());
      return Collections.singletonList(serviceType.getPath());
    }
    return path;
  }

  /**
   * An IOException is logged and becomes an empty Optional; any other exception from the facet
   * propagates.
   */
  public Optional<ServiceIndex> getServiceIndex(final Repository repository) {
    NugetV3ServiceIndexFacet serviceIndexFacet = repository.facet(NugetV3ServiceIndexFacet.class);

    try {
      ServiceIndex serviceIndex = serviceIndexFacet.getServiceIndex();
      return Optional.of(serviceIndex);
    }
    catch (IOException e) {
      String repositoryName = repository.getName();
      log.warn("Error retrieving service index for the repository {}", repositoryName, e);
    }

    return Optional.empty();
  }

  /**
   * The TreeSet orders entries by VersionComparator and drops entries it compares as equal, so
   * "1.0.0" reported by two members appears once. An empty collection yields an empty version
   * list.
   */
  public AvailableVersions mergeAvailableVersions(final Collection<AvailableVersions> availableVersions) {
    Set<String> versions = availableVersions.stream()
        .flatMap(v -> v.getVersions().stream())
        .collect(Collectors.toCollection(() -> new TreeSet<>(VersionComparator.INSTANCE)));

    AvailableVersions result = new AvailableVersions();
    result.setVersions(new ArrayList<>(versions));
    return result;
  }

  public List<Pair<Repository, List<String>>> buildMetadataRequests(NugetServiceType nugetServiceType,
                                                                    List<Repository> members,
                                                                    Context context)
  {
    // Keyed by member name; Collectors.toMap throws IllegalStateException if two members share a
    // name.
    Map<String, List<String>> membersServiceTypePaths =
        getMembersServiceTypePathsByGivenServicePath(nugetServiceType, members);
    String requestPathSuffix = getRequestPathSuffix(context.getRequest().getPath(), nugetServiceType);
    List<Pair<Repository, List<String>>> requestLists = new ArrayList<>();

    for (Repository member : members) {
      List<String> requestPaths = membersServiceTypePaths.get(member.getName());
      // An empty list means either that the service index was unreadable or that it had no
      // resource of exactly this type. Both cases go to buildAlternativeRequests, which returns an
      // empty list when the index is unreadable, leaving that member with no requests.
      if (requestPaths.isEmpty()) {
        requestPaths = buildAlternativeRequests(member, nugetServiceType);
      }
      requestPaths = completePathsWithSuffix(requestPaths, requestPathSuffix);
      requestLists.add(Pair.of(member, requestPaths));
    }

    return requestLists;
  }

  private List<String> completePathsWithSuffix(final List<String> paths, final String suffix) {
    return paths.stream()
        .map(path -> toRequestPath(path, suffix))
        .collect(Collectors.toList());
  }

  /**
   * The first filter keeps at most the one listed type that equals the requested type, and
   * resources of that type become the paths. If there are none, the first resource in index order
   * whose type is any of the six registration variants is used. If there is none of those either,
   * an empty string is added, so a member with a readable index ends this branch with exactly one
   * path.
   */
  protected List<String> buildAlternativeRequests(Repository member, NugetServiceType nugetServiceType) {
    List<String> allPossibleResourceType = Arrays.asList(
        "RegistrationsBaseUrl/Versioned",
        "RegistrationsBaseUrl/3.6.0",
        "RegistrationsBaseUrl/3.4.0",
        "RegistrationsBaseUrl",
        "RegistrationsBaseUrl/3.0.0-rc",
        "RegistrationsBaseUrl/3.0.0-beta"
    );
    List<String> resourceTypesThatCanBeAskedAsAlternative = allPossibleResourceType.stream()
        .filter(resourceType -> resourceType.equals(nugetServiceType.getType()))
        .collect(Collectors.toList());

    ServiceIndex serviceIndex = getServiceIndex(member).orElse(null);
    List<String> possiblePaths = new ArrayList<>();

    if (serviceIndex != null) {
      possiblePaths = serviceIndex.getResources().stream()
          .filter(serviceResource -> resourceTypesThatCanBeAskedAsAlternative.contains(serviceResource.getType()))
          .map(serviceResource -> getResourceUrl(member, serviceResource))
          .collect(Collectors.toList());

      if (possiblePaths.isEmpty()) {
        String alternativeUrl = serviceIndex.getResources().stream()
            .filter(resource -> allPossibleResourceType.contains(resource.getType()))
            .findFirst()
            .map(serviceResource -> getResourceUrl(member, serviceResource))
            .orElse("");
        possiblePaths.add(alternativeUrl);
      }
    }
    return possiblePaths;
  }

  /**
   * The member URL is used as a regular expression, and every match is removed from the resource
   * id, turning an absolute id into a path. For example, an id made of the member URL followed by
   * "/v3/registration/" becomes "/v3/registration/".
   */
  private String getResourceUrl(final Repository member, final ServiceResource serviceResource) {
    String resourceID = serviceResource.getId();
    String url = member.getUrl();
    return resourceID.replaceAll(url, "");
  }

  private Map<String, List<String>> getMembersServiceTypePathsByGivenServicePath(final NugetServiceType nugetServiceType,
                                                                                 List<Repository> members)
  {
    return members.stream()
        .collect(Collectors.toMap(Repository::getName,
            member -> getPathsByGivenServiceType(member, nugetServiceType)
                .orElseGet(() -> reportMissingServiceIndex(member))));
  }

  /**
   * Empty only when the service index cannot be read; a readable index with no matching resource
   * gives a present but empty list.
   */
  private Optional<List<String>> getPathsByGivenServiceType(Repository member, NugetServiceType nugetServiceType) {
    Objects.requireNonNull(member);
    Objects.requireNonNull(nugetServiceType);

    return getServiceIndex(member)
        .map(ServiceIndex::getResources)
        .map(serviceResources -> processServiceResources(member, nugetServiceType, serviceResources));
  }

  private List<String> processServiceResources(final Repository member,
                                               final NugetServiceType nugetServiceType,
                                               final List<ServiceResource> serviceResources)
  {
    // Types must be equal strings, so a versioned type such as "RegistrationsBaseUrl/3.6.0" does
    // not match a service type whose type is plain "RegistrationsBaseUrl".
    return serviceResources
        .stream()
        .filter(serviceResource -> nugetServiceType.getType().equals(serviceResource.getType()))
        .map(serviceResource -> getResourceUrl(member, serviceResource))
        .collect(Collectors.toList());
  }

}
