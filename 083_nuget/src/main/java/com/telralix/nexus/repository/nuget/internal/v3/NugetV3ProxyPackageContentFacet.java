/*
 * Finds the upstream download URL of one package version by searching the proxied registration
 * metadata. It takes the RegistrationsBaseUrl resources from the repository's service index and
 * orders them by type, descending. For each one it asks NugetV3ProxyMetadataProvider for the
 * flattened page leaves. The first leaf whose id and version match supplies its packageContent,
 * and later resources are then not fetched at all.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Facet.Exposed
@Scope("prototype")
public class NugetV3ProxyPackageContentFacet
    extends FacetSupport
{

  /**
   * Injected shared provider; this facet passes its own repository to it on each call.
   */
  private final NugetV3ProxyMetadataProvider metadataProvider;

  @Autowired
  public NugetV3ProxyPackageContentFacet(final NugetV3ProxyMetadataProvider metadataProvider) {
    this.metadataProvider = metadataProvider;
  }

  public Optional<String> lookForPackageContentUrlInMetadataFiles(String packageId, String packageVersion)
      throws IOException
  {
    NugetV3ServiceIndexFacet serviceIndexFacet = facet(NugetV3ServiceIndexFacet.class);
    ServiceIndex serviceIndex = serviceIndexFacet.getServiceIndex();

    List<ServiceResource> registrationsBaseUrlServiceResources =
        getRegistrationsBaseUrlServiceResources(serviceIndex);

    // Each iteration can trigger proxied requests for an index and its pages, so returning on the
    // first hit skips the remaining ones.
    for (ServiceResource serviceResource : registrationsBaseUrlServiceResources) {
      Optional<String> packageContentUrl =
          lookForPackageContentUrlInTheMetadata(serviceResource, packageId, packageVersion);

      if(packageContentUrl.isPresent()) {
        return packageContentUrl;
      }
    }

    return Optional.empty();
  }

  private Optional<String> lookForPackageContentUrlInTheMetadata(ServiceResource serviceResource, String packageId,
                                                                 String packageVersion)
      throws IOException
  {
    Repository repository = getRepository();
    List<PageLeaf> pageLeaves = metadataProvider.getOriginalPageLeaves(repository, serviceResource, packageId);

    return lookForPackageContentInOriginalPageLeaves(pageLeaves, packageId, packageVersion);
  }

  private Optional<String> lookForPackageContentInOriginalPageLeaves(List<PageLeaf> pageLeaves, String packageId,
                                                                     String packageVersion)
  {
    for (PageLeaf leaf : pageLeaves) {
      String entryPackageId = leaf.getCatalogEntry().getId();
      String entryPackageVersion = leaf.getCatalogEntry().getVersion();

      // The id is compared ignoring case in both checks. The version is first matched as written,
      // then against the normalized form of the leaf's version, so a caller's normalized version
      // can still match a leaf listed in another spelling. If a leaf's version cannot be
      // normalized the result is null, which never equals a non-null packageVersion.
      if (packageId.equalsIgnoreCase(entryPackageId) && entryPackageVersion.equalsIgnoreCase(packageVersion)) {
        String packageContent = leaf.getPackageContent();
        return Optional.of(packageContent);
      }
      else {
        String normalizedVersion = NugetDataUtils.buildNormalizeVersion(entryPackageVersion).orElse(null);
        if (packageId.equalsIgnoreCase(entryPackageId)
            && packageVersion.equalsIgnoreCase(normalizedVersion)
        )
        {
          String packageContent = leaf.getPackageContent();
          return Optional.of(packageContent);
        }
      }
    }

    return Optional.empty();
  }

  private List<ServiceResource> getRegistrationsBaseUrlServiceResources(ServiceIndex serviceIndex) {
    // Reverse string order on the type puts RegistrationsBaseUrl/Versioned first, then 3.6.0, then
    // 3.4.0, and the bare RegistrationsBaseUrl last. V sorts above digits, and a prefix sorts
    // below its longer forms.
    return serviceIndex.getResourcesByName("RegistrationsBaseUrl")
                       .stream()
                       .sorted((o1, o2) -> Comparator.<String>reverseOrder().compare(o1.getType(), o2.getType()))
                       .collect(Collectors.toList());
  }
}
