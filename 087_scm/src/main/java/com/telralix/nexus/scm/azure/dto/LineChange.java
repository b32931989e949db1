/*
 * Holds one line change with the same m and o fields as FileDiffBlock, minus truncatedAfter. It
 * adds a list of CharChange entries and a nested LineChange of its own type. Every field is boxed
 * or a reference, so any of them can be null.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class LineChange
{
  private Integer changeType;
  private Integer mLine;
  private List<String> mLines;
  private Integer mLinesCount;
  private Integer oLine;
  private List<String> oLines;
  private Integer oLinesCount;
  private Boolean truncatedBefore;
  private List<CharChange> charChange;
  /**
   * The field's own type makes the structure recursive; each level may carry a further LineChange,
   * and the chain ends where one is null.
   */
  private LineChange lineChange;

  public Integer getChangeType() {
    return changeType;
  }

  public void setChangeType(final Integer changeType) {
    this.changeType = changeType;
  }

  public Integer getmLine() {
    return mLine;
  }

  public void setmLine(final Integer mLine) {
    this.mLine = mLine;
  }

  public List<String> getmLines() {
    return mLines;
  }

  public void setmLines(final List<String> mLines) {
    this.mLines = mLines;
  }

  public Integer getmLinesCount() {
    return mLinesCount;
  }

  public void setmLinesCount(final Integer mLinesCount) {
    this.mLinesCount = mLinesCount;
  }

  public Integer getoLine() {
    return oLine;
  }

  public void setoLine(final Integer oLine) {
    this.oLine = oLine;
  }

  public List<String> getoLines() {
    return oLines;
  }

  public void setoLines(final List<String> oLines) {
    this.oLines = oLines;
  }

  public Integer getoLinesCount() {
    return oLinesCount;
  }

  public void setoLinesCount(final Integer oLinesCount) {
    this.oLinesCount = oLinesCount;
  }

  public Boolean getTruncatedBefore() {
    return truncatedBefore;
  }

  public void setTruncatedBefore(final Boolean truncatedBefore) {
    this.truncatedBefore = truncatedBefore;
  }

  public List<CharChange> getCharChange() {
    return charChange;
  }

  public void setCharChange(final List<CharChange> charChange) {
    this.charChange = charChange;
  }

  public LineChange getLineChange() {
    return lineChange;
  }

  /**
   * Passing this object, or one that contains it, builds a cycle, after which toString recurses
   * until StackOverflowError.
   */
  public void setLineChange(final LineChange lineChange) {
    this.lineChange = lineChange;
  }

  @Override
  public String toString() {
    // Calls toString on the nested lineChange, so the output goes as deep as the nesting; a null
    // nested change prints as 'null' and ends the recursion.
    return new StringJoiner(", ", LineChange.class.getSimpleName() + "[", "]")
        .add("changeType=" + changeType)
        .add("mLine=" + mLine)
        .add("mLines=" + mLines)
        .add("mLinesCount=" + mLinesCount)
        .add("oLine=" + oLine)
        .add("oLines=" + oLines)
        .add("oLinesCount=" + oLinesCount)
        .add("truncatedBefore=" + truncatedBefore)
        .add("charChange=" + charChange)
        .add("lineChange=" + lineChange)
        .toString();
  }
}
