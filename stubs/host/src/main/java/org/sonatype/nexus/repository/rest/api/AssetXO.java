/*
 * Stand-in for the host's REST model: an asset as sent over REST.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.Date;
import java.util.Map;

public class AssetXO
{
  private String path;

  private String repository;

  private String format;

  private String contentType;

  private Date lastModified;

  private Date lastDownloaded;

  private Date blobCreated;

  private String uploader;

  private String uploaderIp;

  private Map<String, String> checksum;

  private Map<String, Object> attributes;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(final String contentType) {
    this.contentType = contentType;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(final Date lastModified) {
    this.lastModified = lastModified;
  }

  public Date getLastDownloaded() {
    return lastDownloaded;
  }

  public void setLastDownloaded(final Date lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
  }

  public Date getBlobCreated() {
    return blobCreated;
  }

  public void setBlobCreated(final Date blobCreated) {
    this.blobCreated = blobCreated;
  }

  public String getUploader() {
    return uploader;
  }

  public void setUploader(final String uploader) {
    this.uploader = uploader;
  }

  public String getUploaderIp() {
    return uploaderIp;
  }

  public void setUploaderIp(final String uploaderIp) {
    this.uploaderIp = uploaderIp;
  }

  public Map<String, String> getChecksum() {
    return checksum;
  }

  public void setChecksum(final Map<String, String> checksum) {
    this.checksum = checksum;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes = attributes;
  }
}
