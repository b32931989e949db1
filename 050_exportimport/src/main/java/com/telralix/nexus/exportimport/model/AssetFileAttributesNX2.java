package com.telralix.nexus.exportimport.model;

import java.util.Map;

/**
 * The attributes file of an asset exported by the older server line (at ".nexus/attributes/<asset path>"): when
 * the file was created, modified and last requested (milliseconds since the epoch), and its other attributes.
 */
public class AssetFileAttributesNX2
{
  private Long created;

  private Long modified;

  private Long lastRequested;

  private Map<String, Object> attributes;

  public Long getCreated() {
    return created;
  }

  public void setCreated(final Long created) {
    this.created = created;
  }

  public Long getModified() {
    return modified;
  }

  public void setModified(final Long modified) {
    this.modified = modified;
  }

  public Long getLastRequested() {
    return lastRequested;
  }

  public void setLastRequested(final Long lastRequested) {
    this.lastRequested = lastRequested;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes = attributes;
  }
}
