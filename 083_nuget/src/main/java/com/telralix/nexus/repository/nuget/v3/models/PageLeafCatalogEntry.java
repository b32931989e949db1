/*
 * A Jackson bean for one version's metadata, read and written field for field with no checks.
 * NON_NULL leaves out unset strings on output. The two booleans are primitives, though, so they
 * are always written and default to false when the JSON lacks them. The three lists start empty,
 * so an entry built in code or only partly read gives empty lists, unless a setter or the JSON
 * puts null in them.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The catalog entry of a package version: the metadata of its .nuspec.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageLeafCatalogEntry
{
  @JsonProperty("@id")
  private String resourceId;

  private String id;

  private String version;

  private List<String> authors = new ArrayList<>();

  private String description;

  private String iconUrl;

  private String licenseUrl;

  private String licenseExpression;

  /**
   * If the input lacks this key it reads as false, so such a version counts as unlisted; since the
   * field is primitive, NON_NULL never drops it.
   */
  private boolean listed;

  private String minClientVersion;

  private String projectUrl;

  /**
   * Kept as the raw text from the JSON; nothing here parses it as a date.
   */
  private String published;

  /**
   * Also a primitive: it defaults to false and is always written out.
   */
  private boolean requireLicenseAcceptance;

  private String summary;

  private List<String> tags = new ArrayList<>();

  private String title;

  /**
   * Each group holds the dependencies for one framework. The setter does not guard against null,
   * unlike RegistrationPage.setLeaves.
   */
  private List<DependencyGroup> dependencyGroups = new ArrayList<>();

  public String getResourceId() {
    return resourceId;
  }

  public void setResourceId(final String resourceId) {
    this.resourceId = resourceId;
  }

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

  public List<String> getAuthors() {
    return authors;
  }

  public void setAuthors(final List<String> authors) {
    this.authors = authors;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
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

  public String getLicenseExpression() {
    return licenseExpression;
  }

  public void setLicenseExpression(final String licenseExpression) {
    this.licenseExpression = licenseExpression;
  }

  public boolean isListed() {
    return listed;
  }

  public void setListed(final boolean listed) {
    this.listed = listed;
  }

  public String getMinClientVersion() {
    return minClientVersion;
  }

  public void setMinClientVersion(final String minClientVersion) {
    this.minClientVersion = minClientVersion;
  }

  public String getProjectUrl() {
    return projectUrl;
  }

  public void setProjectUrl(final String projectUrl) {
    this.projectUrl = projectUrl;
  }

  public String getPublished() {
    return published;
  }

  public void setPublished(final String published) {
    this.published = published;
  }

  public boolean isRequireLicenseAcceptance() {
    return requireLicenseAcceptance;
  }

  public void setRequireLicenseAcceptance(final boolean requireLicenseAcceptance) {
    this.requireLicenseAcceptance = requireLicenseAcceptance;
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

  public List<DependencyGroup> getDependencyGroups() {
    return dependencyGroups;
  }

  public void setDependencyGroups(final List<DependencyGroup> dependencyGroups) {
    this.dependencyGroups = dependencyGroups;
  }
}
