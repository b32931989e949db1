/*
 * Describes one location in a pull request diff: the file path, the position in the diff, the old
 * and new line numbers, optional new line content and a rank, all fixed at construction. The base,
 * start and head commit hashes are mutable and stay null until their setters are called. Both
 * constructors reject a blank file path and differ only in whether newLineContent is supplied.
 */
package com.telralix.nexus.scm.api;

import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.Preconditions.checkArgument;

public class DiffPosition {

  private final String filePath;

  private final int diffPosition;

  /**
   * Zero means no old line number was given, as hasOldLineNumber reads it.
   */
  private final int oldLineNumber;

  private final int newLineNumber;

  private final String newLineContent;

  private final int rank;

  /**
   * The three hash fields are not final because they are filled in after construction; until then
   * they are null.
   */
  private String baseCommitHash;

  private String startCommitHash;

  private String headCommitHash;

  public DiffPosition(final String filePath,
                      final int diffPosition,
                      final int oldLineNumber,
                      final int newLineNumber,
                      final int rank)
  {
    // StringUtils.isBlank is true for null, empty and whitespace-only strings, so each of these
    // makes checkArgument throw IllegalArgumentException with this message.
    checkArgument(!StringUtils.isBlank(filePath), "filePath is required");
    this.filePath = filePath;
    this.diffPosition = diffPosition;
    this.oldLineNumber = oldLineNumber;
    this.newLineNumber = newLineNumber;
    // This constructor always leaves the content null, which is why getNewLineContent may return
    // null.
    this.newLineContent = null;
    this.rank = rank;
  }

  public DiffPosition(final String filePath,
                      final int diffPosition,
                      final int oldLineNumber,
                      final int newLineNumber,
                      final String newLineContent,
                      final int rank)
  {
    checkArgument( !StringUtils.isBlank(filePath), "filePath is required");
    this.filePath = filePath;
    this.diffPosition = diffPosition;
    this.oldLineNumber = oldLineNumber;
    this.newLineNumber = newLineNumber;
    this.newLineContent = newLineContent;
    this.rank = rank;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getDiffPosition() {
    return diffPosition;
  }

  public int getRank() {
    return rank;
  }

  /**
   * The line number in blob before the change
   */
  public int getOldLineNumber() {
    return oldLineNumber;
  }

  /**
   * Returns true if an old line number was provided (non-zero).
   */
  public boolean hasOldLineNumber() {
    // Only zero counts as absent: an oldLineNumber of 0 gives false, while 5 or even -1 gives
    // true.
    if (oldLineNumber != 0) {
      return true;
    }
    return false;
  }

  /**
   * The line number in blob after the change.
   */
  public int getNewLineNumber() {
    return newLineNumber;
  }


  /**
   * The line content in the diff hunk, may be null.
   */
  public String getNewLineContent() {
    return newLineContent;
  }


  public String getBaseCommitHash() {
    return baseCommitHash;
  }

  public void setBaseCommitHash(String baseCommitHash) {
    this.baseCommitHash = baseCommitHash;
  }

  public String getStartCommitHash() {
    return startCommitHash;
  }

  public void setStartCommitHash(String startCommitHash) {
    this.startCommitHash = startCommitHash;
  }

  public String getHeadCommitHash() {
    return headCommitHash;
  }

  public void setHeadCommitHash(String headCommitHash) {
    this.headCommitHash = headCommitHash;
  }

  @Override
  public String toString() {
    // newLineContent is left out of this string; the hashes print as null when unset.
    return "DiffPosition{" +
        "filePath='" + filePath + '\'' +
        ", diffPosition=" + diffPosition +
        ", oldLineNumber=" + oldLineNumber +
        ", newLineNumber=" + newLineNumber +
        ", rank=" + rank +
        ", baseCommitHash='" + baseCommitHash + '\'' +
        ", startCommitHash='" + startCommitHash + '\'' +
        ", headCommitHash='" + headCommitHash + '\'' +
        '}';
  }
}
