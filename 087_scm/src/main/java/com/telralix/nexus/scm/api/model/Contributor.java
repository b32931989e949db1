/*
 * Pairs the name and email recorded on a commit with the login and email of an SCM user account
 * and an SCM name, all of which may be null. equals and hashCode cover all five fields, so
 * contributors with the same values collapse into one entry in a Set such as the one
 * ContributorPage holds.
 */
package com.telralix.nexus.scm.api.model;

import java.util.Objects;

public class Contributor {
  private String commitAuthorName;
  private String commitAuthorEmail;
  private String scmUserLogin;
  private String scmUserEmail;
  private String scmName;

  public String getCommitAuthorName() {
    return commitAuthorName;
  }

  public void setCommitAuthorName(final String commitAuthorName) {
    this.commitAuthorName = commitAuthorName;
  }

  public String getCommitAuthorEmail() {
    return commitAuthorEmail;
  }

  public void setCommitAuthorEmail(final String commitAuthorEmail) {
    this.commitAuthorEmail = commitAuthorEmail;
  }

  public String getScmName() {
    return scmName;
  }

  public void setScmName(final String scmName) {
    this.scmName = scmName;
  }

  /**
   * The only constructor, so instances are built with all five values at once.
   */
  public Contributor(
          final String commitAuthorName,
          final String commitAuthorEmail,
          final String scmUserLogin,
          final String scmUserEmail,
          final String scmName) {
    this.commitAuthorName = commitAuthorName;
    this.commitAuthorEmail = commitAuthorEmail;
    this.scmUserLogin = scmUserLogin;
    this.scmUserEmail = scmUserEmail;
    this.scmName = scmName;
  }

  public String getScmUserLogin() {
    return scmUserLogin;
  }

  public void setScmUserLogin(final String scmUserLogin) {
    this.scmUserLogin = scmUserLogin;
  }

  public String getScmUserEmail() {
    return scmUserEmail;
  }

  public void setScmUserEmail(final String scmUserEmail) {
    this.scmUserEmail = scmUserEmail;
  }

  @Override
  public String toString() {
    return "Contributor{" +
        "commitAuthorName='" + commitAuthorName + '\'' +
        ", commitAuthorEmail='" + commitAuthorEmail + '\'' +
        ", scmUserLogin='" + scmUserLogin + '\'' +
        ", scmUserEmail='" + scmUserEmail + '\'' +
        ", scmName='" + scmName + '\'' +
        '}';
  }

  /**
   * Fields are compared with Objects.equals, so two nulls count as equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final Contributor that = (Contributor) o;
    return Objects.equals(commitAuthorName, that.commitAuthorName) &&
        Objects.equals(commitAuthorEmail, that.commitAuthorEmail) &&
        Objects.equals(scmUserLogin, that.scmUserLogin) &&
        Objects.equals(scmUserEmail, that.scmUserEmail) &&
        Objects.equals(scmName, that.scmName);
  }

  /**
   * Every field is mutable and part of the hash; changing one while the object sits in a
   * hash-based set leaves it under the old hash, where lookups no longer find it.
   */
  @Override
  public int hashCode() {
    return Objects.hash(commitAuthorName, commitAuthorEmail, scmUserLogin, scmUserEmail, scmName);
  }
}
