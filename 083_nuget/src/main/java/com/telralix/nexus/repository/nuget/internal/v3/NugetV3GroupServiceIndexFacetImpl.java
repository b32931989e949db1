package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.List;

import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.REGISTRATION_NXRM_PATH;

/**
 * The service index of a group: its search, registration and package content services at the group's address
 * (the group merges its members' answers); nothing is published to a group, so it names no other service.
 */
@Component
@Scope("prototype")
public class NugetV3GroupServiceIndexFacetImpl
    extends NugetV3ServiceIndexFacet
{
  private static final List<String> REGISTRATION_SERVICE_TYPES = List.of(
      "RegistrationsBaseUrl", "RegistrationsBaseUrl/3.4.0", "RegistrationsBaseUrl/3.6.0", "RegistrationsBaseUrl/Versioned");

  @Override
  public ServiceIndex getServiceIndex() {
    ServiceIndex serviceIndex = new ServiceIndex();
    serviceIndex.setVersion(getServiceVersion());
    serviceIndex.setResources(getServiceResources());
    return serviceIndex;
  }

  /**
   * The index is made on every call: nothing is kept.
   */
  @Override
  public void removeServiceIndex() {
    // nothing to do
  }

  @Override
  protected List<ServiceResource> getRegistrationBaseUrlResources() {
    return REGISTRATION_SERVICE_TYPES.stream()
        .map(type -> buildResource(type, getRepository().getUrl() + REGISTRATION_NXRM_PATH))
        .toList();
  }

  @Override
  protected List<ServiceResource> getOtherServiceResources() {
    return List.of();
  }
}
