/*
 * Carries Crowd settings between the REST API and the server as a mutable bean, with Bean
 * Validation constraints that reject incomplete settings before they are used.
 */
package com.telralix.nexus.crowd.internal.rest;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import io.swagger.annotations.ApiModelProperty;

/**
 * Crowd settings as the REST API shows and takes them.
 */
public class CrowdApiXO
{
  @NotNull
  @ApiModelProperty("Whether Crowd is enabled")
  private Boolean enabled;

  @NotNull
  @ApiModelProperty("Whether the Crowd realm is active")
  private Boolean realmActive;

  @NotBlank
  @ApiModelProperty("The name of the application the server signs in to Crowd as")
  private String applicationName;

  @NotBlank
  @ApiModelProperty("The application's password")
  private String applicationPassword;

  @NotBlank
  @ApiModelProperty("The URL of the Crowd server")
  private String url;

  /**
   * Carries no constraint, so it may be null.
   */
  @ApiModelProperty("Whether the server's trust store is used for the URL")
  private Boolean useTrustStoreForUrl;

  @Min(0)
  @ApiModelProperty("The HTTP timeout in seconds, none for the global one")
  private Integer timeout;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(final Boolean enabled) {
    this.enabled = enabled;
  }

  public Boolean getRealmActive() {
    return realmActive;
  }

  public void setRealmActive(final Boolean realmActive) {
    this.realmActive = realmActive;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(final String applicationName) {
    this.applicationName = applicationName;
  }

  public String getApplicationPassword() {
    return applicationPassword;
  }

  public void setApplicationPassword(final String applicationPassword) {
    this.applicationPassword = applicationPassword;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public Boolean getUseTrustStoreForUrl() {
    return useTrustStoreForUrl;
  }

  public void setUseTrustStoreForUrl(final Boolean useTrustStoreForUrl) {
    this.useTrustStoreForUrl = useTrustStoreForUrl;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(final Integer timeout) {
    this.timeout = timeout;
  }
}
