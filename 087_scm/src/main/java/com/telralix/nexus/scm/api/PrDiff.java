/*
 * Holds the raw text of a pull request diff, fixed at construction and not validated, so it may be
 * null. The base, head and start commit hashes are set separately through setters and are null
 * until then.
 */
package com.telralix.nexus.scm.api;

public class PrDiff {

  private final String text;

  private String baseCommitHash;

  private String headCommitHash;

  private String startCommitHash;

  public PrDiff(final String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public String getBaseCommitHash() {
    return baseCommitHash;
  }

  public void setBaseCommitHash(String baseCommitHash) {
    this.baseCommitHash = baseCommitHash;
  }

  public String getHeadCommitHash() {
    return headCommitHash;
  }

  public void setHeadCommitHash(String headCommitHash) {
    this.headCommitHash = headCommitHash;
  }

  public String getStartCommitHash() {
    return startCommitHash;
  }

  public void setStartCommitHash(String startCommitHash) {
    this.startCommitHash = startCommitHash;
  }

  @Override
  public String toString() {
    // The full diff text is embedded, so this string grows with the size of the diff.
    return "PrDiff{" +
        "text='" + text + '\'' +
        ", baseCommitHash='" + baseCommitHash + '\'' +
        ", headCommitHash='" + headCommitHash + '\'' +
        ", startCommitHash='" + startCommitHash + '\'' +
        '}';
  }
}
