package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.api.model.CommentResponse;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.api.model.PullRequestResponse;
import com.telralix.nexus.scm.api.model.Status;
import com.telralix.nexus.scm.api.model.StatusRequest;
import com.telralix.nexus.scm.api.model.ValidationResult;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Methods commonly needed for Git SCM Integrations.
 */
public interface GitApiClient
{
  /**
   * An empty string marks an undefined default branch. Test it with equals or isEmpty, not a null
   * check.
   */
  String DEFAULT_BRANCH_NOT_DEFINED = "";

  /**
   * SCM-neutral states. getState maps each one to the string the client expects, and
   * createStatusRequest takes that string.
   */
  enum StateType {
    SUCCESS,
    PENDING,
    FAILURE
  }

  /**
   * Create a status in the repository for the given commit with the specified state
   *
   * @param commit  The commit hash to associate this status with
   * @param request See {@link #createStatusRequest(String, String, String, String)} and {@link #getStatusRequestInstance()}
   * @return The status that was posted, with id set on this copy
   * @throws IOException If unexpected network error occurs
   */
  Status createStatus(final String commit, StatusRequest request) throws IOException;

  /**
   * A list of valid state values
   */
  List<String> getValidStates();

  /**
   *
   * @param state state.
   * @return Whether the given state value is valid. This should be case insensitive.
   */
  boolean isValidState(final String state);

  /**
   * Get the value of the state from the StateType
   *
   * @param state - A State type enum
   * @return The string value of the state
   */
  String getState(StateType state);

  /**
   * Create the request body for creating a status
   *
   * @param state       Consumable state type: "success", "pending", "failure"
   * @param targetUrl   URL to expose from this status (ex: secure.example.com/job/###)
   * @param description Description of the status
   * @param context     Context of the status (ex: Sonatype-lifecycle)
   * @return A new status request
   */
  StatusRequest createStatusRequest(final String state, final String targetUrl, final String description, final String context);

  /**
   * Get the base URL that this instance of the client is talking to
   *
   * @return e.g. "github.com" or "github.example"
   */
  ProjectUrl getProjectUrl();

  /**
   * Check if repository is a private repository.
   *
   * @return true if private, false otherwise.
   * @throws IOException Invalid credentials or some other error related to HTTP occurs
   */
  boolean isRepositoryPrivate() throws IOException;

  /**
   * Verifies a branch exists on remote server. Only remote heads are checked (no tags).
   *
   * @param branchName short name of the branch, with no refs/heads/ prefix
   * @return whether this server has this branch
   * @throws IOException on network error
   */
  boolean isBranchOnServer(String branchName) throws IOException;

  /**
   * Create a pull request
   *
   * @param title   Title of the pull request
   * @param body    The body of the pull request
   * @param head    The `from` branch in the format `[repo_owner]:[from_branch]`
   * @param base    The `to` branch in the format `[repo_owner]:[to_branch]`
   * @return The created pull request
   * @throws IOException If unexpected network error occurs
   */
  PullRequestResponse createPullRequest(String title, String body, String head, String base) throws IOException;

  /**
   * Create a comment on a PR.
   * @param pullRequestId the ID of the pull request.
   * @param body the body of the comment
   * @return The created comment
   * @throws IOException If unexpected network error occurs
   */
  CommentResponse createPullRequestComment(Integer pullRequestId, String body)
      throws IOException;

  /**
   * Update a line comment on the pull request's diff.
   * @param commentId the ID of the comment to update
   * @param pullRequestId the ID of the pull request
   * @param line the line of the diff the pull request refers to
   * @param body the body of the comment
   * @return the updated comment
   * @throws IOException If unexpected network error occurs
   */
  CommentResponse updatePullRequestComment(Long commentId, Integer pullRequestId, Integer line, String body) throws IOException;

  /**
   * @deprecated use {@link #deletePullRequestComment(Long, Integer, Integer)} instead
   * @see #deletePullRequestComment(Long, Integer, Integer)
   * @param commentId the ID of the comment being deleted. In Gitlab, this will be the reviewComment id.
   * @throws IOException If unexpected network error occurs
   */
  @Deprecated
  void deletePullRequestComment(Long commentId) throws IOException;

  /**
   * The GitlabApi requires more information to delete comments, so this "forward-compatible" method needs to be used
   * instead of the old deletePullRequestComment method.
   * @param reviewCommentId reviewComment id needed for Gitlab API
   * @param pullRequestId the ID of the pull request the comment is on
   * @param commentId comment id needed for Github API
   * @throws IOException If unexpected network error occurs
   */
  void deletePullRequestComment(Long reviewCommentId, Integer pullRequestId, Integer commentId) throws IOException;

  /**
   * Create a status request instance, suitable for passing into {@link #createStatus(String, StatusRequest)}
   *
   * @return Status request instance specific to this client type (Gitlab vs others)
   */
  StatusRequest getStatusRequestInstance();

  /**
   * Get the client utils which allow interrogation of various project displaying utils
   *
   * @return Client utils
   */
  GitApiClientUtils getClientUtils();

  /**
   * Make a comment on a pull request diff
   *
   * @param pullRequestId the ID assigned by the source control tool to the pull request
   * @param line          the line in the diff to comment on, relative to the pull request
   * @param body          the content of the comment
   * @return The created pull request line comment
   * @throws IOException network/server errors
   */
  CommentResponse createPullRequestLineComment(int pullRequestId,
                                               String body,
                                               String fullCommitId,
                                               DiffPosition line)
      throws IOException;

  /**
   * Update a line comment on the pull request's diff.
   * @param commentId the ID of the comment to update
   * @param body the body of the comment
   * @return the updated comment
   * @throws IOException If unexpected network error occurs
   */
  CommentResponse updatePullRequestLineComment(long commentId, String body) throws IOException;

  /**
   * Update a line comment on the pull request's diff.
   * Gitlab-specific, provide line number to find the comment's notes
   * from the pull request (via discussion thread)
   *
   * @param commentId the ID of the comment to update
   * @param position the position in the diff
   * @param body the body of the comment
   * @return the updated comment
   * @throws IOException If unexpected network error occurs
   */
  CommentResponse updatePullRequestLineComment(long commentId, int position, String body) throws IOException;

  /**
   * Update a line comment on the pull request's diff.
   * GitHub-specific, provide PR ID
   * to find the the comment via the pull request API.
   *
   * @param commentId the ID of the comment to update
   * @param pullRequestId the pull request's ID
   * @param position the position in the diff
   * @param body the body of the comment
   * @return the updated comment
   * @throws IOException If unexpected network error occurs
   */
  CommentResponse updatePullRequestLineComment(long commentId, int pullRequestId, int position, String body) throws IOException;

  /**
   * @deprecated This method is deprecated in favour of {@link #deletePullRequestLineComment(Long, Integer, Integer)}
   * @see #deletePullRequestLineComment(Long, Integer, Integer)
   * Used for BitBucket (only).
   * @param commentId the ID of the comment to delete
   * @throws IOException If unexpected network error occurs
   */
  @Deprecated
  void deletePullRequestLineComment(long commentId) throws IOException;

  /**
   * This method works for GitHub (which accepts null values). For Gitlab, this method will only work for GitlabCommentId
   * that doesn't have a reviewCommentId.
   * @param commentId the ID of the comment to delete
   * @param pullRequestId the pull request's ID
   * @param diffPosition the position in the diff (used for bitbucket)
   * @throws IOException If unexpected network error occurs
   */
  void deletePullRequestLineComment(Long commentId, Integer pullRequestId, Integer diffPosition) throws IOException;

  /**
   * Get the pull request full diff text
   *
   * @param pullRequestId the ID assigned by the source control tool to the pull request
   * @return PrDiff object
   * @throws IOException network/server errors
   */
  PrDiff getDiff(int pullRequestId) throws IOException;

  /**
   * Call a validation endpoint using the provided API token to verify that it
   * has sufficient rights to carry out various actions. Note that it does
   * not validate the write capability.
   *
   * @return result
   */
  ValidationResult validateTokenPermissions() throws IOException;

  /**
   * Looks up the project in order to determine its SSH URL.
   *
   * @return the ssh url
   * @throws IOException network issues
   */
  String getSshUrl() throws IOException;

  /**
   * No javadoc or checked exception is given here.
   */
  String getUserId();

  /**
   * Unlike getUserId, this can fail with an IOException, so it may need a remote call.
   */
  String getDefaultBranch() throws IOException;

  /**
   * Takes a pull request id, where createStatus takes a commit hash. Both use a StatusRequest
   * built by this client.
   */
  Status createPullRequestStatus(Integer pullRequestId, StatusRequest request) throws IOException;

  /**
   * By default this fails with a checked IOException, the same way as the ContributorInfoProvider
   * defaults.
   */
  default Set<String> getRepositoryContributorsUsernames() throws IOException {
    throw new IOException("Operation not available for SCM");
  }

  /**
   * This default throws an unchecked UnsupportedOperationException and declares no IOException, so
   * callers must catch it separately from network failures.
   */
  default void closePullRequest(int id) {
    throw new UnsupportedOperationException("This operation is not supported by the SCM provider");
  }
}
