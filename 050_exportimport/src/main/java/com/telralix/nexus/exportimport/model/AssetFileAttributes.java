package com.telralix.nexus.exportimport.model;

import java.util.Date;
import java.util.List;

/**
 * The attributes file of an exported asset (at ".nexus/<asset path>" of an export): the asset's name, when it was
 * created, last updated and last downloaded, by whom and from where it was created, and its component's tags.
 */
public class AssetFileAttributes
{
  private String assetName;

  private List<String> componentTags;

  private Date createdTimestamp;

  private Date lastUpdatedTimestamp;

  private Date lastDownloadedTimestamp;

  private String createdBy;

  private String createdByIP;

  public String getAssetName() {
    return assetName;
  }

  public void setAssetName(final String assetName) {
    this.assetName = assetName;
  }

  public List<String> getComponentTags() {
    return componentTags;
  }

  public void setComponentTags(final List<String> componentTags) {
    this.componentTags = componentTags;
  }

  public Date getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setCreatedTimestamp(final Date createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public Date getLastUpdatedTimestamp() {
    return lastUpdatedTimestamp;
  }

  public void setLastUpdatedTimestamp(final Date lastUpdatedTimestamp) {
    this.lastUpdatedTimestamp = lastUpdatedTimestamp;
  }

  public Date getLastDownloadedTimestamp() {
    return lastDownloadedTimestamp;
  }

  public void setLastDownloadedTimestamp(final Date lastDownloadedTimestamp) {
    this.lastDownloadedTimestamp = lastDownloadedTimestamp;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(final String createdBy) {
    this.createdBy = createdBy;
  }

  public String getCreatedByIP() {
    return createdByIP;
  }

  public void setCreatedByIP(final String createdByIP) {
    this.createdByIP = createdByIP;
  }
}
