/*
 * A Jackson bean with value equality over all three fields, so two entries match only when
 * address, version and download count all agree.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A version of a package found by a search, with the address of its registration leaf.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultVersion
{
  @JsonProperty("@id")
  private String id;

  private String version;

  private Long downloads;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public Long getDownloads() {
    return downloads;
  }

  public void setDownloads(final Long downloads) {
    this.downloads = downloads;
  }

  @Override
  public boolean equals(final Object o) {
    // A pattern instanceof makes null give false. Two null fields count as equal, and entries that
    // differ only in downloads are unequal.
    return o instanceof SearchResultVersion that && Objects.equals(id, that.id) && Objects.equals(version, that.version)
        && Objects.equals(downloads, that.downloads);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hash(id, version, downloads);
  }
}
