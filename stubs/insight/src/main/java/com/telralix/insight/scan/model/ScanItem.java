// Stand-in for the scanner's ScanItem (outside scanner library): the hashes and flags found for one file.
package com.telralix.insight.scan.model;

public class ScanItem
{
  private String sha1, sha1JA001, sha1JB001, sha1JC001, sha1JD001, sha1KA001, sha1LA001, sha256, sha512;

  private String[] sha1KB001, sha1KC001, sha1KD001, sha1LB001, sha1LC001, sha1LD001;

  private boolean aiModel;

  private boolean hasError;

  public String getSha1() {
    return sha1;
  }

  public void setSha1(final String sha1) {
    this.sha1 = sha1;
  }

  public void setSha1JA001(final String value) {
    sha1JA001 = value;
  }

  public void setSha1JB001(final String value) {
    sha1JB001 = value;
  }

  public void setSha1JC001(final String value) {
    sha1JC001 = value;
  }

  public void setSha1JD001(final String value) {
    sha1JD001 = value;
  }

  public void setSha1KA001(final String value) {
    sha1KA001 = value;
  }

  public void setSha1KB001(final String[] value) {
    sha1KB001 = value;
  }

  public void setSha1KC001(final String[] value) {
    sha1KC001 = value;
  }

  public void setSha1KD001(final String[] value) {
    sha1KD001 = value;
  }

  public void setSha1LA001(final String value) {
    sha1LA001 = value;
  }

  public void setSha1LB001(final String[] value) {
    sha1LB001 = value;
  }

  public void setSha1LC001(final String[] value) {
    sha1LC001 = value;
  }

  public void setSha1LD001(final String[] value) {
    sha1LD001 = value;
  }

  public String getSha256() {
    return sha256;
  }

  public void setSha256(final String sha256) {
    this.sha256 = sha256;
  }

  public String getSha512() {
    return sha512;
  }

  public void setSha512(final String sha512) {
    this.sha512 = sha512;
  }

  public boolean isAIModel() {
    return aiModel;
  }

  public void setAIModel(final boolean aiModel) {
    this.aiModel = aiModel;
  }

  public boolean hasError() {
    return hasError;
  }

  public void setHasError() {
    this.hasError = true;
  }
}
