/*
 * A Jackson bean with a count and the pages list. Unlike most models here it has no NON_NULL rule,
 * so null fields are written out.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The registration index of a package: its pages of versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationIndex
{
  /**
   * Read as given; it is not kept in step with the size of pages.
   */
  private int count;

  /**
   * The JSON key is "items".
   */
  @JsonProperty("items")
  private List<RegistrationPage> pages = new ArrayList<>();

  public int getCount() {
    return count;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public List<RegistrationPage> getPages() {
    return pages;
  }

  public void setPages(final List<RegistrationPage> pages) {
    this.pages = pages;
  }
}
