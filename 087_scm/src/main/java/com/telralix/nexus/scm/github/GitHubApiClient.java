/*
 * Talks to the GitHub REST API for one repository on behalf of the shared git client interface. It
 * posts commit statuses, pull requests, issue comments and line review comments, reads branches,
 * diffs, contributors and repository metadata, and checks whether the token can write. Every call
 * builds its URL from the inherited path(...) with the project namespace and name, then parses or
 * status-checks the Result. Pull request creation goes through a retry path backed by two static
 * delay fields, so throttling seen by one client instance slows pull request creation for every
 * instance in the JVM.
 */
package com.telralix.nexus.scm.github;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.Result;
import com.telralix.nexus.scm.api.DiffPosition;
import com.telralix.nexus.scm.api.GitApiClient;
import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.PrDiff;
import com.telralix.nexus.scm.api.RateLimitCapturer;
import com.telralix.nexus.scm.api.RateLimitCapturerProvider;
import com.telralix.nexus.scm.api.base.BaseGitApiClient;
import com.telralix.nexus.scm.api.base.MissingSourceControlConfigException;
import com.telralix.nexus.scm.api.common.JsonUtils;
import com.telralix.nexus.scm.api.model.CommentResponse;
import com.telralix.nexus.scm.api.model.DefaultCommentResponse;
import com.telralix.nexus.scm.api.model.PullRequestResponse;
import com.telralix.nexus.scm.api.model.Status;
import com.telralix.nexus.scm.api.model.StatusRequest;
import com.telralix.nexus.scm.api.model.User;
import com.telralix.nexus.scm.api.model.ValidationResult;
import com.telralix.nexus.scm.github.dto.GithubPullRequest;
import com.telralix.nexus.scm.github.dto.GithubPullRequestResponse;
import com.telralix.nexus.scm.github.dto.GithubRepository;
import com.telralix.nexus.scm.github.dto.GithubStatus;
import com.telralix.nexus.scm.github.dto.GithubStatusRequest;
import com.telralix.nexus.scm.github.dto.GithubUser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client for the GitHub REST API.
 */
public class GitHubApiClient extends BaseGitApiClient implements GitApiClient {
  private static final Logger log = LoggerFactory.getLogger(GitHubApiClient.class);

  /**
   * The commit status states accepted by GitHub.
   */
  private static final String[] STATES = {"pending", "success", "failure", "error"};
  /**
   * Segment names passed to path(...) in order, e.g. REPOS, owner, repo, STATUSES, sha for a
   * commit status.
   */
  private static final String REPOS = "repos";
  private static final String STATUSES = "statuses";
  private static final String PULLS = "pulls";
  private static final String BRANCHES = "branches";
  private static final String ISSUES = "issues";
  private static final String COMMENTS = "comments";
  private static final String CONTRIBUTORS = "contributors";
  /**
   * Read only for the debug log when token validation fails.
   */
  private static final String X_OAUTH_SCOPES = "X-OAuth-Scopes";

  /**
   * Message for the UnsupportedOperationException thrown by the methods this client does not
   * implement.
   */
  public static final String UNSUPPORTED = "Feature not yet available for GitHub";

  // Delay applied before creating pull requests, to avoid GitHub's secondary rate limits
  private static int rateAbuseAvoidanceDelay = 3000;
  /**
   * One-shot delay in milliseconds, set when throttling is detected and reset to 0 by the next
   * getRateLimitingDelay call; like rateAbuseAvoidanceDelay, it is static and read or written only
   * under the class lock.
   */
  private static int rateAbuseDetectedPenalty = 0;
  /**
   * Penalty used when a throttled response carries no Retry-After header.
   */
  private static final int RATE_ABUSE_PENALTY_MS = 15000;
  /**
   * Growth stops once the delay reaches this value: starting at 3000 and adding 250 per detection,
   * it lands on 15000 exactly after 48 detections.
   */
  private static final int MAX_RATE_ABUSE_AVOIDANCE_DELAY_MS = 15000;
  private static final int RATE_ABUSE_AVOIDANCE_INCREMENT_MS = 250;
  /**
   * Allows one retry, so createPullRequest sends at most two POSTs.
   */
  private static final int MAX_PULL_REQUEST_RETRIES = 1;

  public GitHubApiClient(final HttpClientUtils.Configuration config, final String repositoryUrl, final String token) {
    super(config, repositoryUrl, token);
  }

  @Override
  public Status createStatus(final String sha, final StatusRequest request) throws IOException {
    // The sha, the request and its state must be non-null before any HTTP call is made.
    MissingSourceControlConfigException.ensureNotNull(sha, "sha");
    MissingSourceControlConfigException.ensureNotNull(request, "request");
    MissingSourceControlConfigException.ensureNotNull(request.getState(), "request.state");

    StringEntity entity = new StringEntity(
        JsonUtils.toJson(request), StandardCharsets.UTF_8);

    Result result = path(REPOS, getProjectNamespace(), getProjectName(), STATUSES, sha).post(entity);
    GithubStatus githubStatus = parseResult(result, GithubStatus.class);
    // A null parse result is turned into an IOException, so callers never receive a null status.
    if (githubStatus == null) {
      throw new IOException("Failed to create status");
    }
    return githubStatus;
  }

  @Override
  public List<String> getValidStates() {
    // A fixed-size list view over STATES, so callers cannot add or remove states.
    return Arrays.asList(STATES);
  }

  @Override
  public boolean isRepositoryPrivate() throws IOException {
    // Each call issues a fresh GET for the repository; no result is kept between calls.
    return getRepository().isPrivate();
  }

  @Override
  public boolean isBranchOnServer(final String branchName) throws IOException {
    String owner = getProjectNamespace();
    String repoName = getProjectName();

    Result result = path(REPOS, owner, repoName, BRANCHES, branchName).get();

    // Only 200 counts as present; 404 or any other status yields false rather than an exception.
    if (result.status() == HttpStatus.SC_OK) {
      return true;
    }
    return false;
  }

  @Override
  public PullRequestResponse createPullRequest(final String head, final String base, final String title, final String body)
      throws IOException
  {
    return createPullRequestWithRetries(head, base, title, body, 0);
  }

  /**
   * Posts the pull request after the shared rate-limiting delay; if parsing throws and the
   * response is recognised as throttling, it calls itself once more with retryCount increased,
   * otherwise the original exception propagates.
   */
  public PullRequestResponse createPullRequestWithRetries(final String head, final String base, final String title, final String body, int retryCount)
      throws IOException
  {
    // create a Pull Request representation object
    GithubPullRequest request = new GithubPullRequest();
    request.setHead(head);
    request.setBase(base);
    request.setBody(body);
    request.setTitle(title);

    // build a JSON entity for the request
    StringEntity entity = new StringEntity(
        JsonUtils.toJson(request), StandardCharsets.UTF_8);

    // Reading the delay also clears any pending penalty, so each penalty is applied to one request
    // only.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), PULLS)
        .postWithDelay(entity, getRateLimitingDelay());

    try {
      return parseResult(result, GithubPullRequestResponse.class);
    } catch (Exception e){
      // The throttling check runs first so the shared delays are raised even when no retries are
      // left.
      if (initiateRateAbuseAvoidanceProtocols(result, e) && retryCount < MAX_PULL_REQUEST_RETRIES){
        // With MAX_PULL_REQUEST_RETRIES of 1, a first failure at retryCount 0 retries with 1, and
        // a second failure fails the check 1 < 1 and is rethrown.
        return createPullRequestWithRetries(head, base, title, body, ++retryCount);
      }else{
        throw e;
      }
    }
  }

  /**
   * Returns true when the response counts as throttling, after setting the penalty from
   * Retry-After and raising the avoidance delay by one step while it is below the cap.
   */
  protected boolean initiateRateAbuseAvoidanceProtocols(final Result result, final Exception e){
    // Retry-After is in seconds, hence the multiplication by 1000 below.
    Integer retryAfter = getRateLimitCapturer().captureRetryAfter(result);
    if (rateAbuseDetected(result, e)){
      // wait for Retry-After seconds if given, otherwise apply the default penalty
      log.info("GitHub API rate abuse detected.  Implementing rate abuse avoidance protocols.");
      synchronized (GitHubApiClient.class) {
        // E.g. Retry-After 60 gives a 60000 ms penalty; with no header the penalty is 15000 ms.
        rateAbuseDetectedPenalty = retryAfter != null ? retryAfter*1000 : RATE_ABUSE_PENALTY_MS;
        //Increase the rate abuse avoidance
        if(rateAbuseAvoidanceDelay < MAX_RATE_ABUSE_AVOIDANCE_DELAY_MS){
          // E.g. 3000 becomes 3250; at 15000 the check fails and the delay stays put.
          rateAbuseAvoidanceDelay+=RATE_ABUSE_AVOIDANCE_INCREMENT_MS;
          log.info("GitHub API rate abuse avoidance delay for pull requests increased to {} ms", rateAbuseAvoidanceDelay);
        }
      }
      return true;
    }
    return false;
  }

  private boolean rateAbuseDetected(final Result result, final Exception e){
    // Only 403 responses are considered; any other status is never treated as throttling.
    if( HttpStatus.SC_FORBIDDEN != result.status() ){
      return false;
    }
    Integer retryAfter = getRateLimitCapturer().captureRetryAfter(result);
    Integer remaining = getRateLimitCapturer().captureRateLimitRemaining(result);
    boolean isSecondaryRateLimit = e.getMessage().contains("secondary rate limit");
    // Any one signal suffices: a Retry-After header, a remaining quota of exactly 0, or the phrase
    // "secondary rate limit" in the exception message.
    if (retryAfter != null || (remaining != null && remaining == 0) || isSecondaryRateLimit){
      return true;
    }
    return false;
  }

  private int getRateLimitingDelay(){
    synchronized (GitHubApiClient.class) {
      // E.g. a 3250 ms avoidance delay and a 60000 ms penalty give 60000; with the penalty already
      // reset to 0, the next call gets 3250.
      int rateLimitingDelay = Math.max(rateAbuseAvoidanceDelay, rateAbuseDetectedPenalty);
      //reset penalty because we are waiting it out
      rateAbuseDetectedPenalty = 0;
      return rateLimitingDelay;
    }
  }

  @Override
  public CommentResponse createPullRequestComment(final Integer pullRequestId, final String comment) throws IOException {
    StringEntity entity = buildCommentEntity(comment);

    // Conversation comments on a pull request go through GitHub's issue comments endpoint, keyed
    // by the pull request number.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), ISSUES, String.valueOf(pullRequestId), COMMENTS).post(entity);

    return parseResult(result, DefaultCommentResponse.class);
  }

  @Override
  public CommentResponse updatePullRequestComment(final Long commentId, final Integer pullRequestId, final Integer version, final String comment)
      throws IOException
  {
    // The pull request id and version are not needed by GitHub and are dropped.
    return updatePullRequestComment(commentId, comment);
  }

  @Override
  public void deletePullRequestComment(final Long commentId) throws IOException {
    // Issue comments are addressed by comment id alone under issues/comments, without the pull
    // request number.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), ISSUES, COMMENTS, String.valueOf(commentId)).delete();

    // Only the status is checked; the response body is not parsed.
    verifyStatusCode(result);
  }

  @Override
  public void deletePullRequestComment(final Long commentId, final Integer pullRequestId, final Integer version)
      throws IOException
  {
    // The pull request id and version are ignored, as in the update overload.
    deletePullRequestComment(commentId);

  }

  private CommentResponse updatePullRequestComment(final Long commentId, final String comment)
      throws IOException
  {
    StringEntity entity = buildCommentEntity(comment);

    // PATCH replaces only the body field of the existing comment.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), ISSUES, COMMENTS, String.valueOf(commentId)).patch(entity);

    return parseResult(result, DefaultCommentResponse.class);
  }

  private StringEntity buildCommentEntity(String comment) {
    // The JSON payload has the single key body, e.g. {"body":"text"}.
    Map<String, String> payload = new HashMap<>();
    payload.put("body", comment);
    return new StringEntity(JsonUtils.toJson(payload), StandardCharsets.UTF_8);
  }

  @Override
  public GitApiClientUtils getClientUtils(){
    return new GitHubApiClientUtils();
  }

  /**
   * Add the GitHub authorization header as well as the required custom Accept Header
   * for diff files if necessary.
   */
  @Override
  protected void addExtraHeaders(HttpRequest request) {
    // GitHub's token scheme: the header value is the word token, a space, then the stored token.
    request.addHeader("Authorization", new StringBuilder("token ").append(token).toString());
    maybeAddAcceptDiff(request);
  }

  /**
   * Add the custom Accept Header required for diff files.
   *
   * GitHub requests for .diff files need a custom Accept header.
   */
  private void maybeAddAcceptDiff(HttpRequest request) {
    // Only URIs ending in .diff, as built by getDiff, get the diff media type.
    String uri = request.getRequestLine().getUri();
    if (uri.endsWith(".diff")) {
      request.addHeader("Accept", "application/vnd.github.v3.diff");
    }
  }

  @Override
  public StatusRequest getStatusRequestInstance() {
    return new GithubStatusRequest();
  }

  @Override
  protected Class<? extends User> getScmUserType() {
    return GithubUser.class;
  }


  @Override
  public CommentResponse createPullRequestLineComment(int pullRequestId, String body, String commit, DiffPosition diffPosition) throws IOException {
    // File path and diff position come from the DiffPosition; the commit sha ties the comment to
    // one revision.
    StringEntity entity = buildLineCommentEntity(body, commit, diffPosition.getFilePath(), diffPosition.getDiffPosition());

    // Line comments use the pull request review comments endpoint, not the issue comments one used
    // by createPullRequestComment.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), PULLS, String.valueOf(pullRequestId), COMMENTS).post(entity);

    return parseResult(result, DefaultCommentResponse.class);
  }

  @Override
  public CommentResponse updatePullRequestLineComment(long commentId, String comment) throws IOException {
    StringEntity entity = buildCommentEntity(comment);

    // Review comments are updated by id under pulls/comments, separate from issue comment ids.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), PULLS, COMMENTS, String.valueOf(commentId)).patch(entity);

    return parseResult(result, DefaultCommentResponse.class);
  }

  @Override
  public CommentResponse updatePullRequestLineComment(long commentId, int pullRequestId, String comment) throws IOException {
    // The pull request id is not needed for the PATCH and is dropped.
    return updatePullRequestLineComment(commentId, comment);
  }

  @Override
  public CommentResponse updatePullRequestLineComment(long commentId, int versionId, int pullRequestId, String body) throws IOException {
    throw new UnsupportedOperationException(UNSUPPORTED);
  }

  @Override
  public void deletePullRequestLineComment(long commentId) throws IOException {
    // Deletes a review comment, so an issue comment id would address a different resource.
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), PULLS, COMMENTS, String.valueOf(commentId)).delete();

    verifyStatusCode(result);
  }

  @Override
  public void deletePullRequestLineComment(final Long commentId, final Integer pullRequestId, final Integer version) throws IOException {
    // Unboxes the id and drops the pull request id and version.
    deletePullRequestLineComment(commentId.longValue());
  }

  private StringEntity buildLineCommentEntity(String body, String commit, String path, int position) {
    Map<String, Object> payload = new HashMap<>();
    payload.put("body", body);
    payload.put("path", path);
    payload.put("commit_id", commit);
    // Sent as GitHub's position field, an offset within the diff rather than a line number in the
    // file.
    payload.put("position", position);

    return new StringEntity(JsonUtils.toJson(payload), StandardCharsets.UTF_8);
  }

  @Override
  public PrDiff getDiff(final int pullRequestIdentifier) throws IOException {
    // E.g. pull request 42 gives a last segment of 42.diff, which makes addExtraHeaders request
    // the diff media type.
    Result result = path(
        REPOS,
        getProjectNamespace(),
        getProjectName(),
        PULLS,
        new StringBuilder(String.valueOf(pullRequestIdentifier)).append(".diff").toString()
    ).get();

    verifyStatusCode(result);

    // The raw diff text is wrapped without parsing here.
    return new PrDiff(result.text());
  }

  @Override
  public ValidationResult validateTokenPermissions() throws IOException {
    // Post a request of syntactically valid but non-existent input
    // If GitHub reports a syntactic error, then the token has sufficient access
    // If GitHub says the input is valid, resulting in a 2XX code, then this input was bogus and data was created
    // If GitHub claims that we can't access this resource, then the token didn't have sufficient access
    GithubPullRequest request = new GithubPullRequest();
    // Random branch names refer to branches that don't exist
    request.setHead(UUID.randomUUID().toString());
    request.setBase(UUID.randomUUID().toString());
    request.setBody("testing");
    request.setTitle("test PR");

    StringEntity entity = new StringEntity(
        JsonUtils.toJson(request), StandardCharsets.UTF_8);

    Result httpResult = path(REPOS, getProjectNamespace(), getProjectName(), PULLS)
        .post(entity);
    // Looking for 422
    if (httpResult.status() != HttpStatus.SC_UNPROCESSABLE_ENTITY) {
      // Any status other than 422, including a 2xx, a 403 or a 404, is reported as insufficient
      // access.
      log.debug("Found an invalid token, status {}, message {}, oauth headers: {}",
          httpResult.status(),
          httpResult.message(),
          httpResult.header(X_OAUTH_SCOPES));

      return new ValidationResult(false,
          String.format("The token does not have sufficient access to the repository. Required scope: 'repo'.")
          );
    }

    return new ValidationResult(true);
  }

  @Override
  public String getSshUrl() throws IOException {
    // Costs one GET per call through getRepository.
    return getRepository().getSshUrl();
  }

  @Override
  protected String getApiClientId() {
    return "GitHubAPI";
  }

  @Override
  protected RateLimitCapturer getRateLimitCapturer() {
    // Looked up on every call rather than held in a field.
    return RateLimitCapturerProvider.getRateLimitCapturers().forGitHub();
  }

  private GithubRepository getRepository() throws IOException {
    // Shared by isRepositoryPrivate and getSshUrl; parsed into the GitHub repository type.
    Result result = path(REPOS, getProjectNamespace(), getProjectName()).get();

    return parseResult(result, GithubRepository.class);
  }

  @Override
  public Status createPullRequestStatus(Integer pullRequestId, StatusRequest request) {
    throw new UnsupportedOperationException(UNSUPPORTED);
  }

  /**
   * Get a list of the contributors of a repo
   *
   * Github api: api.github.com/repos/:owner/:repo/contributors
   *
   * @return the set of contributor usernames
   * @throws IOException
   */
  @Override
  public Set<String> getRepositoryContributorsUsernames() throws IOException {
    Result result = path(REPOS, getProjectNamespace(), getProjectName(), CONTRIBUTORS).get();
    // A TypeReference is needed because the response is a JSON array, which a plain class token
    // cannot describe as a generic list.
    List<ContributorDto> resultSet = parseResult(result, new TypeReference<List<ContributorDto>>(){});
    // Logins are collected into a set, so duplicates collapse and order is lost.
    return resultSet.stream().map(ContributorDto::getLogin).collect(Collectors.toSet());
  }

  /**
   * Holds only the login of each contributor; the no-argument constructor and setter let the JSON
   * parser fill it, and other fields in the response are not mapped.
   */
  static class ContributorDto{

    private String login;

    public ContributorDto(){
      // do nothing
    }

    /**
     * Getter method for the 'login' of the contributor
     * @return the github username
     */
    public String getLogin() {
      return login;
    }

    /**
     * Setter for the contributor's 'login'
     * @param login the username
     */
    public void setLogin(String login) {
      this.login = login;
    }
  }

  @Override
  public void closePullRequest(int pullRequestId) {
    try{
      Map<String, String> newState = new HashMap<>();
      // Closing is a PATCH of the pull request with state set to closed; nothing is deleted.
      newState.put("state", "closed");
      StringEntity entity = new StringEntity(JsonUtils.toJson(newState), StandardCharsets.UTF_8);
      Result result = path(REPOS, getProjectNamespace(), getProjectName(), PULLS, String.valueOf(pullRequestId)).patch(entity);
      verifyStatusCode(result);
    } catch (IOException e) {
      // The interface method declares no checked exceptions, so both build and HTTP failures are
      // wrapped unchecked.
      throw new UncheckedIOException("Failed to close pull request", e);
    }
  }

}
