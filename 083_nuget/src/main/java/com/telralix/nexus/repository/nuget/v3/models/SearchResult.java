/*
 * A Jackson bean for one search hit, with every field copied as given and nothing checked or
 * derived. NON_NULL leaves out unset fields when it is written. This matters here because most
 * fields start null, including the boxed totalDownloads and verified. Only versions starts as an
 * empty list, so it is written as an empty array unless it is set to null.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A package found by a V3 search: the summary of its latest version and all its versions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult
{
  private String id;

  /**
   * A single version string; nothing here checks that it appears in versions.
   */
  private String version;

  private String description;

  /**
   * Starts empty, so a result built in code writes an empty versions array even if no versions are
   * added.
   */
  private List<SearchResultVersion> versions = new ArrayList<>();

  /**
   * Unlike versions, authors and tags start null and are left out of the output until they are
   * set.
   */
  private List<String> authors;

  private String iconUrl;

  private String licenseUrl;

  private String projectUrl;

  private String registration;

  private String summary;

  private List<String> tags;

  private String title;

  /**
   * Boxed, so an unknown count stays null and NON_NULL drops it, while 0 is still written as 0.
   */
  private Long totalDownloads;

  /**
   * Boxed for the same reason: null leaves the key out, while false is written.
   */
  private Boolean verified;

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

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public List<SearchResultVersion> getVersions() {
    return versions;
  }

  public void setVersions(final List<SearchResultVersion> versions) {
    this.versions = versions;
  }

  public List<String> getAuthors() {
    return authors;
  }

  public void setAuthors(final List<String> authors) {
    this.authors = authors;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public String getLicenseUrl() {
    return licenseUrl;
  }

  public void setLicenseUrl(final String licenseUrl) {
    this.licenseUrl = licenseUrl;
  }

  public String getProjectUrl() {
    return projectUrl;
  }

  public void setProjectUrl(final String projectUrl) {
    this.projectUrl = projectUrl;
  }

  public String getRegistration() {
    return registration;
  }

  public void setRegistration(final String registration) {
    this.registration = registration;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(final String summary) {
    this.summary = summary;
  }

  public List<String> getTags() {
    return tags;
  }

  public void setTags(final List<String> tags) {
    this.tags = tags;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public Long getTotalDownloads() {
    return totalDownloads;
  }

  public void setTotalDownloads(final Long totalDownloads) {
    this.totalDownloads = totalDownloads;
  }

  public Boolean getVerified() {
    return verified;
  }

  public void setVerified(final Boolean verified) {
    this.verified = verified;
  }
}
