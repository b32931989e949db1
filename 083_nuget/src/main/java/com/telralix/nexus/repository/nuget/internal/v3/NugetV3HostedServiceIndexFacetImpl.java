/*
 * Supplies the NuGet v3 service index for a hosted repository, deriving every resource URL from
 * the repository's own URL. getServiceIndex builds a new index on each call, taking its version
 * and resource list from inherited methods. The protected overrides here supply the registration
 * resources and the publish and legacy gallery resources.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public final class NugetV3HostedServiceIndexFacetImpl
    extends NugetV3ServiceIndexFacet
{
  private static final String REGISTRATION_PATH = "/v3/registration/";

  private static final String PUBLISH_PATH = "";

  private static final String LEGACY_GALLERY_PATH = "";

  /**
   * All four registration type names advertise the same base URL, so a client asking for any of
   * them reaches the same /v3/registration/ path under the repository.
   */
  private static final List<String> REGISTRATION_SERVICE_TYPES = ImmutableList.<String>builder()
      .add("RegistrationsBaseUrl")
      .add("RegistrationsBaseUrl/3.4.0")
      .add("RegistrationsBaseUrl/3.6.0")
      .add("RegistrationsBaseUrl/Versioned")
      .build();

  @Override
  protected List<ServiceResource> getRegistrationBaseUrlResources() {
    return REGISTRATION_SERVICE_TYPES.stream()
        .map(type -> {
          String id = getRepository().getUrl() + REGISTRATION_PATH;
          return buildResource(type, id);
        })
        .collect(Collectors.toList());
  }

  @Override
  protected List<ServiceResource> getOtherServiceResources() {
    return Arrays.asList(getPackagePublishResource(), getLegacyGalleryResource());
  }

  /**
   * The publish and legacy gallery resources are each the repository URL joined with their own
   * path constant, under fixed 2.0.0 type names.
   */
  private ServiceResource getPackagePublishResource() {
    String path = getRepository().getUrl() + PUBLISH_PATH;
    return buildResource("PackagePublish/2.0.0", path);
  }

  private ServiceResource getLegacyGalleryResource() {
    String path = getRepository().getUrl() + LEGACY_GALLERY_PATH;
    return buildResource("LegacyGallery/2.0.0", path);
  }

  @Override
  public ServiceIndex getServiceIndex() {
    ServiceIndex serviceIndex = new ServiceIndex();

    serviceIndex.setVersion(getServiceVersion());
    serviceIndex.setResources(getServiceResources());

    return serviceIndex;
  }

  @Override
  public void removeServiceIndex() {
    // nothing to do
  }
}
