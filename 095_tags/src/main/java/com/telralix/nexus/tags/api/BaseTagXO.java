package com.telralix.nexus.tags.api;

import java.util.Map;

/**
 * The attributes of a tag, as sent to update it.
 */
public class BaseTagXO
{
  private Map<String, Object> attributes;

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes = attributes;
  }
}
