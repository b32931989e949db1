/*
 * Extends PullRequestImpl with a repository name, set either directly or from an Azure Repository,
 * and prints it alongside the inherited pull request fields.
 */
package com.telralix.nexus.scm.azure.dto;

import com.telralix.nexus.scm.api.model.PullRequestImpl;

import java.util.StringJoiner;

public class AzurePullRequestImpl
  extends PullRequestImpl
{
  private String repoName;

  public String getRepoName() {
    return repoName;
  }

  public void setRepoName(final String repoName) {
    this.repoName = repoName;
  }

  /**
   * Keeps only the repository's name, not the object itself; a null repository throws
   * NullPointerException.
   */
  public void setAzureRepository(final Repository repository) {
    setRepoName(repository.getName());
  }

  @Override
  public String toString() {
    // The repository name is printed under the label 'name', ahead of the inherited fields.
    return new StringJoiner(", ", AzurePullRequestImpl.class.getSimpleName() + "[", "]")
        .add("name='" + repoName + "'")
        .add("head='" + head + "'")
        .add("base='" + base + "'")
        .add("body='" + body + "'")
        .add("headCommitHash='" + headCommitHash + "'")
        .add("number=" + number)
        .add("url='" + url + "'")
        .add("created=" + created)
        .add("updated=" + updated)
        .add("baseCommitHash='" + baseCommitHash + "'")
        .add("repositoryPrivate=" + repositoryPrivate)
        .add("title='" + title + "'")
        .add("repository='" + repository + "'")
        .add("state=" + state)
        .toString();
  }
}
