/*
 * Tag entity backed by the datastore: it holds a numeric id, a validated name, an attributes map
 * and two timestamps, with fluent setters that return this for chaining. Timestamps are stored as
 * OffsetDateTime and converted to Joda DateTime on each read through DateHelper, and the id
 * doubles as the paging continuation token.
 */
package com.telralix.nexus.tags.datastore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.tags.Tag;

import java.time.OffsetDateTime;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.ContinuationAware;
import org.sonatype.nexus.common.time.DateHelper;

/**
 * Module-specific {@link Tag} entity implementation.
 */
public class TagData
    implements ContinuationAware, Tag
{
  /**
   * Excluded from JSON output; it serves as the paging key through nextContinuationToken.
   */
  @JsonIgnore
  Integer id;

  /**
   * The first character must be a letter, digit or hyphen, and later ones may also be underscore
   * or period, with length 1 to 256: "v1.0_rc" passes, ".hidden" and "_x" fail.
   */
  @JsonProperty
  @NotNull
  @Pattern(regexp = "^[a-zA-Z0-9\\-]{1}[a-zA-Z0-9_\\-\\.]*$", message = "{org.sonatype.nexus.validation.constraint.name}")
  @Size(min = 1, max = 256)
  private String name;

  @JsonProperty
  private NestedAttributesMap attributes;

  @JsonProperty
  private OffsetDateTime firstCreated;

  @JsonProperty
  private OffsetDateTime lastUpdated;

  public Integer id() {
    return id;
  }

  public void setId(final int id) {
    this.id = id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public Tag name(final String name) {
    this.name = name;

    return this;
  }

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  public Tag attributes(NestedAttributesMap attributes) {
    this.attributes = attributes;

    return this;
  }

  @Override
  public DateTime firstCreated() {
    return DateHelper.toDateTime(firstCreated);
  }

  public Tag setFirstCreated(final OffsetDateTime firstCreated) {
    this.firstCreated = firstCreated;

    return this;
  }

  @Override
  public DateTime lastUpdated() {
    return DateHelper.toDateTime(lastUpdated);
  }

  public Tag setLastUpdated(final OffsetDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;

    return this;
  }

  /**
   * The token is the id in decimal, so id 42 yields "42".
   */
  public String nextContinuationToken() {
    return Integer.toString(id);
  }
}
