package com.telralix.nexus.scm.azure.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.StringJoiner;

/**
 * Represents an object ID with full and short versions.
 * The setters carry @JsonProperty to map the "full" and "short" keys.
 */
public class ObjectId
{
  /**
   * Each id stays null when its key is absent from the input. toString prints both under their
   * field names, not the JSON keys.
   */
  private String fullId;

  private String shortId;

  public String getFullId() {
    return fullId;
  }

  @JsonProperty("full")
  public void setFullId(final String fullId) {
    this.fullId = fullId;
  }

  public String getShortId() {
    return shortId;
  }

  @JsonProperty("short")
  public void setShortId(final String shortId) {
    this.shortId = shortId;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", ObjectId.class.getSimpleName() + "[", "]")
        .add("fullId='" + fullId + "'")
        .add("shortId='" + shortId + "'")
        .toString();
  }
}
