/*
 * Holds a file path and four AzureCommentPosition values, a start and an end for the left side and
 * for the right side, each with its own getter and setter; toString joins them all.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.StringJoiner;

public class AzurePRCommentThreadContext
{
  private String filePath;

  /**
   * Any of the four positions may stay null; nothing here requires a start to come with its end.
   */
  private AzureCommentPosition leftFileEnd;

  private AzureCommentPosition leftFileStart;

  private AzureCommentPosition rightFileEnd;

  private AzureCommentPosition rightFileStart;

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(final String filePath) {
    this.filePath = filePath;
  }

  public AzureCommentPosition getLeftFileEnd() {
    return leftFileEnd;
  }

  public void setLeftFileEnd(final AzureCommentPosition leftFileEnd) {
    this.leftFileEnd = leftFileEnd;
  }

  public AzureCommentPosition getLeftFileStart() {
    return leftFileStart;
  }

  public void setLeftFileStart(final AzureCommentPosition leftFileStart) {
    this.leftFileStart = leftFileStart;
  }

  public AzureCommentPosition getRightFileEnd() {
    return rightFileEnd;
  }

  public void setRightFileEnd(final AzureCommentPosition rightFileEnd) {
    this.rightFileEnd = rightFileEnd;
  }

  public AzureCommentPosition getRightFileStart() {
    return rightFileStart;
  }

  public void setRightFileStart(final AzureCommentPosition rightFileStart) {
    this.rightFileStart = rightFileStart;
  }

  @Override
  public String toString() {
    // Only filePath is wrapped in quotes; the positions print through their own toString, or as
    // null. Example: AzurePRCommentThreadContext[filePath='a.txt', leftFileEnd=null, ...].
    return new StringJoiner(", ", AzurePRCommentThreadContext.class.getSimpleName() + "[", "]")
        .add("filePath='" + filePath + "'")
        .add("leftFileEnd=" + leftFileEnd)
        .add("leftFileStart=" + leftFileStart)
        .add("rightFileEnd=" + rightFileEnd)
        .add("rightFileStart=" + rightFileStart)
        .toString();
  }
}
