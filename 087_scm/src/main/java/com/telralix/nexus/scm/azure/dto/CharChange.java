/*
 * Holds five Integer values, changeType, mLine, mLinesCount, oLine and oLinesCount, with getters
 * and setters named getmLine, setoLine and so on; LineChange and LineCharBlock keep lists of it.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.StringJoiner;

public class CharChange
{
    /**
     * Boxed Integer fields stay null when a value was never set, so callers must check for null
     * before unboxing.
     */
    private Integer changeType;
    private Integer mLine;
    private Integer mLinesCount;
    private Integer oLine;
    private Integer oLinesCount;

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

  public Integer getoLinesCount() {
    return oLinesCount;
  }

  public void setoLinesCount(final Integer oLinesCount) {
    this.oLinesCount = oLinesCount;
  }

  @Override
  public String toString() {
    // Prints every field in declaration order, with null ones shown as 'null'.
    return new StringJoiner(", ", CharChange.class.getSimpleName() + "[", "]")
        .add("changeType=" + changeType)
        .add("mLine=" + mLine)
        .add("mLinesCount=" + mLinesCount)
        .add("oLine=" + oLine)
        .add("oLinesCount=" + oLinesCount)
        .toString();
  }
}
