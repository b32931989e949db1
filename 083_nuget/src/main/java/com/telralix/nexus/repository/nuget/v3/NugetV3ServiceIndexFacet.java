package com.telralix.nexus.repository.nuget.v3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;

/**
 * The V3 service index of a repository: the search, registration and package content services at this
 * repository's address, with what a kind of repository adds.
 */
@Facet.Exposed
public abstract class NugetV3ServiceIndexFacet
    extends FacetSupport
{
  private static final String SERVICE_VERSION = "3.0.0";

  private static final List<String> SEARCH_SERVICE_TYPES = List.of(
      "SearchQueryService", "SearchQueryService/3.0.0-beta", "SearchQueryService/3.0.0-rc", "SearchQueryService/3.5.0");

  public abstract ServiceIndex getServiceIndex() throws IOException;

  public abstract void removeServiceIndex();

  protected abstract List<ServiceResource> getRegistrationBaseUrlResources();

  protected abstract List<ServiceResource> getOtherServiceResources();

  protected String getServiceVersion() {
    return SERVICE_VERSION;
  }

  /**
   * Search services are numbered (the search route takes /v3/query/{id}), then the registrations, the package
   * content and the others.
   */
  protected List<ServiceResource> getServiceResources() {
    List<ServiceResource> resources = new ArrayList<>();
    for (int i = 0; i < SEARCH_SERVICE_TYPES.size(); i++) {
      resources.add(buildResource(SEARCH_SERVICE_TYPES.get(i), getRepository().getUrl() + "/v3/query/" + i));
    }
    resources.addAll(getRegistrationBaseUrlResources());
    resources.add(buildResource(PackageBaseAddress.PACKAGE_BASE_ADDRESS.getType(),
        getRepository().getUrl() + PackageBaseAddress.PACKAGE_BASE_ADDRESS.getPath()));
    resources.addAll(getOtherServiceResources());
    return resources;
  }

  protected ServiceResource buildResource(final String type, final String id) {
    ServiceResource resource = new ServiceResource();
    resource.setType(type);
    resource.setId(id);
    return resource;
  }
}
