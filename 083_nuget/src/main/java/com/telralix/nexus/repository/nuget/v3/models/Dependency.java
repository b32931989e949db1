/*
 * A Jackson bean of three strings. NON_NULL drops any unset field when it is written, so a
 * dependency with no range is written with no range key at all.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A package a version depends on, the version range allowed and the dependency's registration index.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dependency
{
  private String id;

  /**
   * Kept as the raw range text; nothing here parses it.
   */
  private String range;

  private String registration;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getRange() {
    return range;
  }

  public void setRange(final String range) {
    this.range = range;
  }

  public String getRegistration() {
    return registration;
  }

  public void setRegistration(final String registration) {
    this.registration = registration;
  }
}
