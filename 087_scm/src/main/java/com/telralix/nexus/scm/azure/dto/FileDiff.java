/*
 * Bundles a diff for one pair of files. It holds a list of FileDiffBlock entries, a list of
 * LineCharBlock entries, and DiffFileDetails for the modified and the original file, each with a
 * getter and setter.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class FileDiff
{
  /**
   * Both lists are null until set; nothing here substitutes an empty list.
   */
  private List<FileDiffBlock> blocks;

  private List<LineCharBlock> lineCharBlocks;

  private DiffFileDetails modifiedFile;

  private DiffFileDetails originalFile;

  public List<FileDiffBlock> getBlocks() {
    return blocks;
  }

  public void setBlocks(final List<FileDiffBlock> blocks) {
    this.blocks = blocks;
  }

  public List<LineCharBlock> getLineCharBlocks() {
    return lineCharBlocks;
  }

  public void setLineCharBlocks(final List<LineCharBlock> lineCharBlocks) {
    this.lineCharBlocks = lineCharBlocks;
  }

  public DiffFileDetails getModifiedFile() {
    return modifiedFile;
  }

  public void setModifiedFile(final DiffFileDetails modifiedFile) {
    this.modifiedFile = modifiedFile;
  }

  public DiffFileDetails getOriginalFile() {
    return originalFile;
  }

  public void setOriginalFile(final DiffFileDetails originalFile) {
    this.originalFile = originalFile;
  }

  @Override
  public String toString() {
    // Nested blocks print through their own toString, so the output grows with every block and
    // line held.
    return new StringJoiner(", ", FileDiff.class.getSimpleName() + "[", "]")
        .add("blocks=" + blocks)
        .add("lineCharBlocks=" + lineCharBlocks)
        .add("modifiedFile=" + modifiedFile)
        .add("originalFile=" + originalFile)
        .toString();
  }
}
