package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.api.model.CommitInformation;
import com.telralix.nexus.scm.api.model.PullRequest;
import com.telralix.nexus.scm.api.model.PullRequestLifecycleInfo;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Provides a way of accessing pull request information from SCM providers
 */
public interface PullRequestInfoProvider
{
  /**
   * Fetch the pull requests of a repository since the given date
   *
   * @param repository      The repository url
   * @param since           Only pull requests newer than this date will be returned
   * @param pullRequestLimit Maximum number of pull requests to return (max page size).
   * @return List of pull requests ordered by newest highest
   */
  List<PullRequest> getPullRequestsSince(String repository, OffsetDateTime since, int pullRequestLimit) throws IOException;

  /**
   * Here since is an int, not the OffsetDateTime that getPullRequestsSince takes. The page
   * argument selects one page of results, so callers step through pages themselves. The repository
   * is given as owner and name, and also as a URL string.
   */
  CommitInformation getCommitInformationForCommit(String commitSha, String owner, String repository, String giturlStr,
                                                  int since, int page) throws IOException;

  /**
   * Fetch all the information which can be needed for a DevOps artifact for the pull request
   *
   * @param owner      The owner/namespace of the repository in the SCM provider
   * @param repository The repo name in the SCM provider
   * @param pullRequestNumber Pull request identifier
   * @return Pull request response with change information (ex: avatar url, created date,
   * updated date, etc...)
   */
  PullRequestLifecycleInfo getPullRequestLifecycleInfoById(String owner, String repository, int pullRequestNumber) throws IOException, NoSuchPullRequestException;
}
