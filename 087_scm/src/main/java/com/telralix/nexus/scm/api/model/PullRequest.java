/*
 * Read and write accessors for a pull request: head and base branches with their commit hashes,
 * title and body, repository, number, URL, creation and update dates, state, and whether the
 * repository is private.
 */
package com.telralix.nexus.scm.api.model;

import java.util.Date;

/**
 * Represents a Pull Request.
 *
 */
public interface PullRequest
{

  String getHead();

  void setHead(final String head);

  String getBase();

  void setBase(final String base);

  String getTitle();

  void setTitle(final String title);

  String getBody();

  void setBody(final String body);

  String getHeadCommitHash();

  void setHeadCommitHash(final String headCommitHash);

  String getRepository();

  void setRepository(final String repository);

  int getNumber();

  void setNumber(final int number);

  /**
   * Returns the URL of the pull request.
   */
  String getUrl();

  void setUrl(final String url);

  Date getCreated();

  void setCreated(final Date created);

  Date getUpdated();

  void setUpdated(final Date updated);

  String getBaseCommitHash();

  void setBaseCommitHash(final String baseCommitHash);

  /**
   * The state uses PullRequestState, whose parsing maps unrecognized text to UNKNOWN.
   */
  PullRequestState getState();

  void setState(final PullRequestState state);

  boolean isRepositoryPrivate();

  void setRepositoryPrivate(boolean repositoryPrivate);
}
