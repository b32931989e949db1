/*
 * Mutable holder of one pull request side: branch id, repository (a browse URL or a slug, as
 * BranchReferenceDeserializer found it), latest commit and a private flag. It is built by the
 * four-argument constructor or filled through setters after the no-argument one.
 */
package com.telralix.nexus.scm.bitbucket.dto;

/**
 * One side of a Bitbucket pull request: branch, repository, latest commit and whether the repository is private.
 */
public class BranchReference
{
  private String id;

  private String repository;

  private String latestCommit;

  /**
   * Primitive, so it is false unless set; its accessors are isPrivate and setPrivate.
   */
  private boolean isPrivate;

  public BranchReference() {
  }

  public BranchReference(final String id, final String repository, final String latestCommit, final boolean isPrivate) {
    this.id = id;
    this.repository = repository;
    this.latestCommit = latestCommit;
    this.isPrivate = isPrivate;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getLatestCommit() {
    return latestCommit;
  }

  public void setLatestCommit(final String latestCommit) {
    this.latestCommit = latestCommit;
  }

  public boolean isPrivate() {
    return isPrivate;
  }

  public void setPrivate(final boolean isPrivate) {
    this.isPrivate = isPrivate;
  }
}
