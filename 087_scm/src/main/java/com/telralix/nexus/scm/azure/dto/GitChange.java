/*
 * Describes one change entry through a changeType string, a sourceServerItem string and an
 * ItemContent item, each with a getter and setter.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.StringJoiner;

public class GitChange
{
  private String sourceServerItem;

  private ItemContent item;

  /**
   * Held as a String here, unlike the Integer changeType of CharChange, FileDiffBlock and
   * LineChange, so the two kinds of value are not interchangeable.
   */
  private String changeType;

  public String getChangeType() {
    return changeType;
  }

  public void setChangeType(final String changeType) {
    this.changeType = changeType;
  }

  public String getSourceServerItem() {
    return sourceServerItem;
  }

  public void setSourceServerItem(final String sourceServerItem) {
    this.sourceServerItem = sourceServerItem;
  }

  public ItemContent getItem() {
    return item;
  }

  public void setItem(final ItemContent item) {
    this.item = item;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", GitChange.class.getSimpleName() + "[", "]")
        .add("sourceServerItem='" + sourceServerItem + "'")
        .add("item=" + item)
        .add("changeType='" + changeType + "'")
        .toString();
  }
}
