package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.telralix.nexus.repository.nuget.internal.exception.InvalidServiceIndexException;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The NuGet V3 service index (index.json): its version and services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceIndex
{
  private String version;

  private List<ServiceResource> resources = new ArrayList<>();

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public List<ServiceResource> getResources() {
    return resources;
  }

  public void setResources(final List<ServiceResource> resources) {
    this.resources = resources;
  }

  /**
   * The services of the type, in any of its versions ("Type" and "Type/x.y.z").
   */
  public List<ServiceResource> getResourcesByName(final String name) {
    return resources.stream()
        .filter(resource -> name.equals(resource.getType()) || resource.getType().startsWith(name + "/"))
        .collect(Collectors.toList());
  }

  /**
   * The address of the first service of exactly the type, without slashes at its ends.
   */
  public String getResourceIdByTypeTrimSlashes(final NugetServiceType serviceType)
      throws InvalidServiceIndexException
  {
    return resources.stream()
        .filter(resource -> serviceType.getType().equals(resource.getType()))
        .findFirst()
        .map(resource -> NugetV3ProxyUtil.trimSlashes(resource.getId()))
        .orElseThrow(() -> new InvalidServiceIndexException(serviceType));
  }
}
