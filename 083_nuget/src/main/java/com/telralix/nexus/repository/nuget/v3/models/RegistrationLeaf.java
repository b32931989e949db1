/*
 * A Jackson bean of two strings, the leaf's address and its package address. NON_NULL leaves out
 * whichever is unset, and unknown fields are skipped on read.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The registration leaf of one package version.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationLeaf
{
  @JsonProperty("@id")
  private String id;

  private String packageContent;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getPackageContent() {
    return packageContent;
  }

  public void setPackageContent(final String packageContent) {
    this.packageContent = packageContent;
  }
}
