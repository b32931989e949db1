/*
 * Turns the leaf responses of group members into one leaf served under the group's URLs. For each
 * member in turn it loads that member's service index. It then rewrites the leaf in place,
 * swapping the member's registration and package-content base URLs for the group's. mergeResponses
 * returns the first leaf whose member service index could be loaded, and null if none could or the
 * list is empty.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.internal.exception.InvalidServiceIndexException;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.PackageBaseAddress;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Facet.Exposed
@Scope("prototype")
public class NugetV3GroupRegistrationLeafFacet
    extends FacetSupport
{
  public RegistrationLeaf mergeResponses(final List<Pair<Repository, RegistrationLeaf>> responses,
      final NugetServiceType nugetServiceType) {
    // The stream is lazy and findFirst short-circuits, so members after the first one whose
    // service index loads are neither read nor rewritten; the order of the list decides which leaf
    // the group serves.
    return responses.stream()
        .map(leafPair -> {
          final Repository repository = leafPair.getKey();
          final RegistrationLeaf registrationLeaf = leafPair.getValue();
          final ServiceIndex serviceIndex;
          try {
            serviceIndex = repository.facet(NugetV3ServiceIndexFacet.class).getServiceIndex();
          } catch (IOException e) {
            // A member whose service index cannot be read is logged and yields null, so the next
            // member is tried.
            log.warn(e.getMessage(), e);
            return null;
          }
          rewriteLeaf(repository, registrationLeaf, serviceIndex, nugetServiceType);
          return registrationLeaf;
        })
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  private void rewriteLeaf(final Repository repository,
                           final RegistrationLeaf pageLeaf,
                           final ServiceIndex serviceIndex,
                           final NugetServiceType groupServiceType) {
    //Rewrite the id found in the PageLeaf
    String sourceRegistrationUrl;
    try {
      // The registration base URL comes from the member's service index entry for the requested
      // service type, with its slashes trimmed so it matches the form used in the leaf id.
      sourceRegistrationUrl = serviceIndex.getResourceIdByTypeTrimSlashes(groupServiceType);
    }
    catch (final InvalidServiceIndexException e) {
      log.debug("NuGet Repository {} is missing service {} in ServiceIndex, trying a fallback source registration URL",
          repository.getName(), groupServiceType.getType());
      // in case we don't have a valid entry in service index file, we use the repository url as fallback
      sourceRegistrationUrl = NugetV3ProxyUtil.joinPath(repository.getUrl(),
          NugetV3ProxyUtil.trimSlashes(groupServiceType.getPath()));
    }
    final String groupRegistrationUrl = NugetV3ProxyUtil.joinPath(getRepository().getUrl(), groupServiceType.getPath());
    // String.replace swaps every occurrence of the source base for the group base; an id that does
    // not contain the source URL stays unchanged and keeps pointing at the member.
    pageLeaf.setId(pageLeaf.getId().replace(sourceRegistrationUrl, groupRegistrationUrl));
    // packageContent is optional; when it is absent only the id is rewritten.
    if (pageLeaf.getPackageContent() != null) {
      String sourceContentUrl;
      try {
        // The content base comes from the member's PackageBaseAddress entry. If that entry is
        // missing, it falls back to the member URL joined with that service's path, the same way
        // as the registration base.
        sourceContentUrl = serviceIndex.getResourceIdByTypeTrimSlashes(PackageBaseAddress.PACKAGE_BASE_ADDRESS);
      }
      catch (final InvalidServiceIndexException e) {
        log.debug("NuGet Repository {} is missing service {} in ServiceIndex, trying a fallback source content URL",
            repository.getName(), groupServiceType.getType());
        // in case we don't have a valid entry in service index file, we use the repository url as fallback
        sourceContentUrl = NugetV3ProxyUtil.joinPath(repository.getUrl(),
            NugetV3ProxyUtil.trimSlashes(PackageBaseAddress.PACKAGE_BASE_ADDRESS.getPath()));
      }
      final String groupContentUrl = NugetV3ProxyUtil.joinPath(getRepository().getUrl(),
          PackageBaseAddress.PACKAGE_BASE_ADDRESS.getPath());
      // Same replacement rule as for the id: all occurrences are swapped, and the value is left as
      // is when the member's content URL does not appear in it.
      pageLeaf.setPackageContent(pageLeaf.getPackageContent().replace(sourceContentUrl, groupContentUrl));
    }
  }

}
