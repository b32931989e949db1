/*
 * Holds the three fields as protected state, so subclasses such as PullRequestImpl can reach them
 * directly. The getters and setters only copy values, with no checks or defaults, so each field
 * starts null.
 */
package com.telralix.nexus.scm.api.dto;

import com.telralix.nexus.scm.api.model.PullRequest;
import com.telralix.nexus.scm.api.model.PullRequestState;

/**
 * The title, repository and state shared by the pull request models.
 */
public abstract class BasePullRequest
    implements PullRequest
{
  protected String title;

  protected String repository;

  protected PullRequestState state;

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public void setTitle(final String title) {
    this.title = title;
  }

  @Override
  public String getRepository() {
    return repository;
  }

  @Override
  public void setRepository(final String repository) {
    this.repository = repository;
  }

  @Override
  public PullRequestState getState() {
    return state;
  }

  @Override
  public void setState(final PullRequestState state) {
    this.state = state;
  }
}
