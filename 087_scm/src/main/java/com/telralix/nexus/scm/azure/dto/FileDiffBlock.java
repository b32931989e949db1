/*
 * Describes one diff block with an Integer changeType and two parallel groups of fields prefixed m
 * and o. Each group has an Integer line value, a list of line strings and an Integer count.
 * Boolean flags mark truncation before and after. Getters and setters follow the getmLine,
 * setoLines naming.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class FileDiffBlock
{
  private Integer changeType;
  /**
   * The m and o groups are set independently; nothing here checks that mLinesCount matches the
   * size of mLines or that oLinesCount matches oLines.
   */
  private Integer mLine;
  private List<String> mLines;
  private Integer mLinesCount;
  private Integer oLine;
  private List<String> oLines;
  private Integer oLinesCount;
  /**
   * Boolean rather than boolean, so each flag has three states: null when absent, otherwise true
   * or false. Unboxing a null flag throws NullPointerException.
   */
  private Boolean truncatedBefore;
  private Boolean truncatedAfter;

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

  public Boolean getTruncatedAfter() {
    return truncatedAfter;
  }

  public void setTruncatedAfter(final Boolean truncatedAfter) {
    this.truncatedAfter = truncatedAfter;
  }

  @Override
  public String toString() {
    // Prints both line lists in full, so a large block yields a long string.
    return new StringJoiner(", ", FileDiffBlock.class.getSimpleName() + "[", "]")
        .add("changeType=" + changeType)
        .add("mLine=" + mLine)
        .add("mLines=" + mLines)
        .add("mLinesCount=" + mLinesCount)
        .add("oLine=" + oLine)
        .add("oLines=" + oLines)
        .add("oLinesCount=" + oLinesCount)
        .add("truncatedBefore=" + truncatedBefore)
        .add("truncatedAfter=" + truncatedAfter)
        .toString();
  }
}
