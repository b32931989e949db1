package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model: a position in a file (line and character offset, both from 1).
 */
public class AzureCommentPosition
{
  private int line;

  private int offset;

  public AzureCommentPosition() {
  }

  public AzureCommentPosition(final int line, final int offset) {
    this.line = line;
    this.offset = offset;
  }

  public int getLine() {
    return line;
  }

  public void setLine(final int line) {
    this.line = line;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(final int offset) {
    this.offset = offset;
  }
}
