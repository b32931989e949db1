/*
 * Holds one tag's name, nested attributes and two Joda-time timestamps as a transfer object, and
 * converts to and from the Tag model: from copies the four values off a Tag, and toConfiguration
 * builds a TagData, turning the timestamps into OffsetDateTime through DateHelper.
 */
package com.telralix.nexus.tags.configuration.model;

import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.datastore.TagData;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.time.DateHelper;

public class TagConfigurationXO
{
  private NestedAttributesMap attributes;

  private DateTime firstCreated;

  private DateTime lastUpdated;

  private String name;

  public NestedAttributesMap getAttributes() {
    return attributes;
  }

  public void setAttributes(final NestedAttributesMap attributes) {
    this.attributes = attributes;
  }

  public DateTime getFirstCreated() {
    return firstCreated;
  }

  public void setFirstCreated(final DateTime firstCreated) {
    this.firstCreated = firstCreated;
  }

  public DateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(final DateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TagConfigurationXO that = (TagConfigurationXO) o;
    // Attributes count as equal when both are null, or when both are present with equal keys and
    // equal backing maps; one null and one present makes the objects unequal, so two distinct map
    // instances with the same key and the same backing entries still match.
    if ((getAttributes() != null || that.getAttributes() != null) && (getAttributes() == null
        || that.getAttributes() == null || !Objects.equals(
        getAttributes().getKey(), that.getAttributes().getKey()) || !Objects.equals(
        getAttributes().backing(), that.getAttributes().backing()))) {
      return false;
    }
    // Once the attributes match, the two timestamps and the name must also match, each compared
    // null-safely.
    return Objects.equals(getFirstCreated(), that.getFirstCreated()) && Objects.equals(
        getLastUpdated(),
        that.getLastUpdated()) && Objects.equals(getName(), that.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getAttributes(), getFirstCreated(), getLastUpdated(), getName());
  }

  /**
   * Returns a new TagData on each call, passing it the name and the attributes object held here.
   */
  public Tag toConfiguration() {
    TagData tagData = new TagData();
    tagData.name(this.getName());
    tagData.attributes(this.getAttributes());
    tagData.setFirstCreated(DateHelper.toOffsetDateTime(this.getFirstCreated()));
    tagData.setLastUpdated((DateHelper.toOffsetDateTime(this.getLastUpdated())));
    return tagData;
  }

  /**
   * Returns null for a null tag, which TagConfigurationListXO.from then adds to its list as a null
   * element.
   */
  public static TagConfigurationXO from(@Nullable Tag configuration) {
    if (configuration == null) {
      return null;
    }
    TagConfigurationXO xo = new TagConfigurationXO();
    xo.setAttributes(configuration.attributes());
    xo.setFirstCreated(configuration.firstCreated());
    xo.setLastUpdated(configuration.lastUpdated());
    xo.setName(configuration.name());

    return xo;
  }

}
