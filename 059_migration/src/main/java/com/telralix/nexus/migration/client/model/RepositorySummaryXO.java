/*
 * A plain bean filled by JSON binding through its setters. RepositoryDetailXO extends it, and
 * because toString uses getSimpleName, a detail object prints under the subclass's name.
 */
package com.telralix.nexus.migration.client.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A repository of the older server as its migration agent lists it: its id and name, format and type, group
 * members, and whether the agent can migrate it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositorySummaryXO
{
  private String id;

  private String name;

  private String format;

  private String type;

  /**
   * False when the agent cannot migrate the repository, in which case unsupportedReason may carry
   * the text. Both keep their defaults, false and null, when the reply omits them.
   */
  private boolean supported;

  private String unsupportedReason;

  /**
   * Starts as an empty mutable list, so a reply without members gives an empty list rather than
   * null. A reply with an explicit null would still set it to null through the setter.
   */
  private List<String> memberRepositoryIds = new ArrayList<>();

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public boolean isSupported() {
    return supported;
  }

  public void setSupported(final boolean supported) {
    this.supported = supported;
  }

  public String getUnsupportedReason() {
    return unsupportedReason;
  }

  public void setUnsupportedReason(final String unsupportedReason) {
    this.unsupportedReason = unsupportedReason;
  }

  public List<String> getMemberRepositoryIds() {
    return memberRepositoryIds;
  }

  public void setMemberRepositoryIds(final List<String> memberRepositoryIds) {
    this.memberRepositoryIds = memberRepositoryIds;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id='" + id + "', format='" + format + "', type='" + type + "', supported="
        + supported + '}';
  }
}
