/*
 * A Jackson bean for one page of a registration index. Its setter swaps null for a new empty list,
 * so leaves never becomes null that way and getLeaves() can be iterated without a check. count,
 * lower, upper and parent are kept exactly as read.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of a registration index: the versions from lower to upper, inlined as leaves or to be fetched from
 * the page's address.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationPage
{
  @JsonProperty("@id")
  private String id;

  /**
   * A primitive that defaults to 0; it is not computed from leaves.
   */
  private int count;

  @JsonProperty("items")
  private List<PageLeaf> leaves = new ArrayList<>();

  private String lower;

  private String upper;

  private String parent;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public int getCount() {
    return count;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public List<PageLeaf> getLeaves() {
    return leaves;
  }

  public void setLeaves(final List<PageLeaf> leaves) {
    // An explicit "items": null in the JSON reaches this setter and ends as an empty list, so a
    // null page and an empty page cannot be told apart afterwards.
    this.leaves = leaves != null ? leaves : new ArrayList<>();
  }

  public String getLower() {
    return lower;
  }

  public void setLower(final String lower) {
    this.lower = lower;
  }

  public String getUpper() {
    return upper;
  }

  public void setUpper(final String upper) {
    this.upper = upper;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(final String parent) {
    this.parent = parent;
  }
}
