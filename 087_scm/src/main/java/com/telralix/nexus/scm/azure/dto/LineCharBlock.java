/*
 * Pairs a list of CharChange entries with one LineChange, which may itself hold another charChange
 * list and a nested LineChange.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class LineCharBlock
{
    private List<CharChange> charChange;
    private LineChange lineChange;

  public List<CharChange> getCharChange() {
    return charChange;
  }

  public void setCharChange(final List<CharChange> charChange) {
    this.charChange = charChange;
  }

  public LineChange getLineChange() {
    return lineChange;
  }

  public void setLineChange(final LineChange lineChange) {
    this.lineChange = lineChange;
  }

  @Override
  public String toString() {
    // Unlike lineChange, the charChange list prints wrapped in quotes.
    return new StringJoiner(", ", LineCharBlock.class.getSimpleName() + "[", "]")
        .add("charChange='" + charChange + "'")
        .add("lineChange=" + lineChange)
        .toString();
  }
}
