/*
 * Wraps a list of per-tag transfer objects as one configuration entry keyed by TYPE_ID, and
 * converts between it and Tag models in both directions: from builds one element per Tag through
 * TagConfigurationXO.from, and toConfiguration maps each element back in list order.
 */
package com.telralix.nexus.tags.configuration.model;

import com.telralix.nexus.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

public class TagConfigurationListXO
    implements ConfigurationXO
{
  public static final String TYPE_ID = "tag_list";

  /**
   * Starts empty so addTagConfigurationXO works on a new instance; the setter stores the given
   * list reference, so later adds go into the caller's list.
   */
  private List<TagConfigurationXO> tagConfigurationXOs = new ArrayList<>();

  public List<TagConfigurationXO> getTagConfigurationXOs() {
    return tagConfigurationXOs;
  }

  public void setTagConfigurationXOs(List<TagConfigurationXO> tagConfigurationXOs) {
    this.tagConfigurationXOs = tagConfigurationXOs;
  }

  public void addTagConfigurationXO(TagConfigurationXO tagConfigurationXO)
  {
    tagConfigurationXOs.add(tagConfigurationXO);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TagConfigurationListXO that = (TagConfigurationListXO) o;
    // Delegates to List.equals, so two wrappers are equal only if their elements match pairwise in
    // the same order.
    return Objects.equals(getTagConfigurationXOs(), that.getTagConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getTagConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public List<Tag> toConfiguration() {
    List<Tag> configurations = new ArrayList<>();

    tagConfigurationXOs.forEach(
        tagConfigurationXO -> configurations.add(tagConfigurationXO.toConfiguration()));

    return configurations;
  }

  /**
   * A null input gives null rather than an empty wrapper, while an empty list gives a wrapper with
   * no elements.
   */
  public static TagConfigurationListXO from(List<Tag> configurations){
    if (configurations == null) {
      return null;
    }

    TagConfigurationListXO listXO = new TagConfigurationListXO();

    configurations.forEach(
        configuration -> listXO.addTagConfigurationXO(TagConfigurationXO.from(configuration)));

    return listXO;
  }
}
