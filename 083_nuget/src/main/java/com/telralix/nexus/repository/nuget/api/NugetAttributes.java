/*
 * Nuget settings of a proxy repository in the REST API model. Jackson binds them to and from JSON
 * under the same key names the "nugetProxy" configuration section uses.
 */
package com.telralix.nexus.repository.nuget.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.repository.nuget.NugetVersion;

import io.swagger.annotations.ApiModelProperty;

public class NugetAttributes
{

  /**
   * The configuration section name; the two keys below are property names inside it.
   */
  public static final String NUGET_PROXY = "nugetProxy";

  public static final String QUERY_CACHE_ITEM_MAX_AGE = "queryCacheItemMaxAge";

  public static final String NUGET_VERSION = "nugetVersion";

  @ApiModelProperty(
      value = "How long to cache query results from the proxied repository (in seconds)",
      example = "3600")
  protected final Integer queryCacheItemMaxAge;

  @ApiModelProperty(
      value = "Nuget protocol version",
      example = "V3")
  protected final NugetVersion nugetVersion;

  /**
   * No validation is done, so either field is null when the JSON omits it.
   */
  @JsonCreator
  public NugetAttributes(
      @JsonProperty(QUERY_CACHE_ITEM_MAX_AGE) final Integer queryCacheItemMaxAge,
      @JsonProperty(NUGET_VERSION) final NugetVersion nugetVersion)
  {
    this.queryCacheItemMaxAge = queryCacheItemMaxAge;
    this.nugetVersion = nugetVersion;
  }

  public Integer getQueryCacheItemMaxAge() {
    return queryCacheItemMaxAge;
  }

  public NugetVersion getNugetVersion() {
    return nugetVersion;
  }
}
