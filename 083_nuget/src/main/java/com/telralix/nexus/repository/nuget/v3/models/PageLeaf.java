/*
 * A Jackson bean nested in a registration page. Its catalogEntry is a full PageLeafCatalogEntry
 * object, read and written in place, and NON_NULL omits any unset field on output.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A version in a registration page: its leaf address, catalog entry and package address.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageLeaf
{
  @JsonProperty("@id")
  private String id;

  private PageLeafCatalogEntry catalogEntry;

  /**
   * A plain string address, stored as given with no check.
   */
  private String packageContent;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public PageLeafCatalogEntry getCatalogEntry() {
    return catalogEntry;
  }

  public void setCatalogEntry(final PageLeafCatalogEntry catalogEntry) {
    this.catalogEntry = catalogEntry;
  }

  public String getPackageContent() {
    return packageContent;
  }

  public void setPackageContent(final String packageContent) {
    this.packageContent = packageContent;
  }
}
