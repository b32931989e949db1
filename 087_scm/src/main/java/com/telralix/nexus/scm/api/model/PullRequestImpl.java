/*
 * Extends BasePullRequest with the remaining PullRequest fields, each with a getter and setter
 * that only copy the value. Nothing is checked or derived, and every reference field starts null
 * until set.
 */
package com.telralix.nexus.scm.api.model;

import com.telralix.nexus.scm.api.dto.BasePullRequest;

import java.util.Date;

/**
 * A pull request held as plain values.
 */
public class PullRequestImpl
    extends BasePullRequest
{
  /**
   * head and base are stored apart from headCommitHash and baseCommitHash, and nothing here keeps
   * them in step.
   */
  protected String head;

  protected String base;

  protected String body;

  protected String headCommitHash;

  /**
   * A primitive, so a pull request whose number is never set reports 0, not null.
   */
  protected int number;

  protected String url;

  /**
   * Date is mutable, and the getter and setter share the object they are given, so changing a
   * returned Date also changes this pull request's value.
   */
  protected Date created;

  protected Date updated;

  protected String baseCommitHash;

  /**
   * Primitive, so it is false until set.
   */
  protected boolean repositoryPrivate;

  @Override
  public String getHead() {
    return head;
  }

  @Override
  public void setHead(final String head) {
    this.head = head;
  }

  @Override
  public String getBase() {
    return base;
  }

  @Override
  public void setBase(final String base) {
    this.base = base;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public void setBody(final String body) {
    this.body = body;
  }

  @Override
  public String getHeadCommitHash() {
    return headCommitHash;
  }

  @Override
  public void setHeadCommitHash(final String headCommitHash) {
    this.headCommitHash = headCommitHash;
  }

  @Override
  public int getNumber() {
    return number;
  }

  @Override
  public void setNumber(final int number) {
    this.number = number;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public void setUrl(final String url) {
    this.url = url;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  @Override
  public void setCreated(final Date created) {
    this.created = created;
  }

  @Override
  public Date getUpdated() {
    return updated;
  }

  @Override
  public void setUpdated(final Date updated) {
    this.updated = updated;
  }

  @Override
  public String getBaseCommitHash() {
    return baseCommitHash;
  }

  @Override
  public void setBaseCommitHash(final String baseCommitHash) {
    this.baseCommitHash = baseCommitHash;
  }

  @Override
  public boolean isRepositoryPrivate() {
    return repositoryPrivate;
  }

  @Override
  public void setRepositoryPrivate(final boolean repositoryPrivate) {
    this.repositoryPrivate = repositoryPrivate;
  }
}
