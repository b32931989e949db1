/*
 * Lists the repositories a token can see on a GitLab server through the projects endpoint and
 * turns them into SCMRepository objects. listAllRepositories always fetches private projects, and
 * for servers other than gitlab.com it fetches internal ones too. Each visibility is paged through
 * getAllReposByVisibility, getScmRepositories and getAllRepos until a page comes back empty.
 * prepareRequest puts the token in the PRIVATE-TOKEN header of every request. Repository URLs are
 * parsed with the context path taken from the API URL.
 */
package com.telralix.nexus.scm.gitlab;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.Result;
import com.telralix.nexus.scm.SourceControlProvider;
import com.telralix.nexus.scm.api.GeneralSCMApiClient;
import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.base.BaseGitAbstractClient;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.api.model.RateLimitsResponse;
import com.telralix.nexus.scm.api.model.SCMRepository;
import com.telralix.nexus.scm.api.model.User;
import com.telralix.nexus.scm.common.URLEncoderUtils;
import com.telralix.nexus.scm.gitlab.dto.GitlabRepository;
import com.telralix.nexus.scm.gitlab.dto.GitlabUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpRequest;

public class GitLabGeneralSCMApiClient
    extends BaseGitAbstractClient
    implements GeneralSCMApiClient
{
  public static final String PROJECTS = "projects";

  public static final String VISIBILITY = "visibility";

  public static final String PRIVATE = "private";

  public static final String PER_PAGE = "per_page";

  public static final String PAGE = "page";

  public static final String REPOS_PER_PAGE = "100";

  public static final String INTERNAL = "internal";

  public static final String ARCHIVED = "archived";

  /**
   * Captured once from the configuration at construction; isOnPrem reads only this copy.
   */
  private final String serverUrl;

  public GitLabGeneralSCMApiClient(final HttpClientUtils.Configuration config, final String token) {
    super(config, token);
    this.serverUrl = config.getServerUrl();
  }

  @Override
  public List<SCMRepository> listAllRepositories() throws IOException {
    return listAllRepositories(isOnPrem());
  }

  @Override
  public RateLimitsResponse listAllRateLimits() {
    // Always throws, so callers get no rate-limit data for GitLab.
    throw new UnsupportedOperationException();
  }

  /**
   * The list from getAllReposByVisibility is a fresh ArrayList, so appending the internal projects
   * to it is allowed.
   */
  private List<SCMRepository> listAllRepositories(final boolean isOnPrem) throws IOException {
    List<SCMRepository> repositories = getAllReposByVisibility(PRIVATE);
    if (isOnPrem) {
      repositories.addAll(getAllReposByVisibility(INTERNAL));
    }
    return repositories;
  }

  /**
   * Stops only after an empty page, so n full pages cost n + 1 requests. For example, 150 projects
   * at 100 per page fetch page 1 (100), page 2 (50) and page 3 (0).
   */
  private List<SCMRepository> getAllReposByVisibility(final String visibility) throws IOException {
    ArrayList<SCMRepository> repositories = new ArrayList<>();
    int page = 1;
    List<SCMRepository> currentPagedRepos;
    do {
      currentPagedRepos = getScmRepositories(page, visibility);
      repositories.addAll(currentPagedRepos);
      page++;
    } while (!currentPagedRepos.isEmpty());
    return repositories;
  }

  @Override
  public GitApiClientUtils getClientUtils() {
    // Builds a new instance with a default configuration on every call; toScmRepository calls it
    // once per repository.
    return new GitLabApiClientUtils(new HttpClientUtils.Configuration());
  }

  private List<SCMRepository> getScmRepositories(final int page, final String visibility) throws IOException {
    List<GitlabRepository> allRepos = getAllRepos(page, visibility);
    return allRepos.stream().map(this::toScmRepository).collect(Collectors.toList());
  }

  /**
   * Extracts the context path that precedes the API path in the API URL.
   */
  @Override
  protected String extractContextFromApiUrl() {
    // Passes the enterprise API path as the marker that separates the context from the rest of
    // apiUrl.
    return URLEncoderUtils.extractContextFromUrl(apiUrl, GitLabApiClientUtils.GITLAB_ENTERPRISE_API_PATH);
  }

  private SCMRepository toScmRepository(final GitlabRepository repo) {
    ProjectUrl projectUrl = getClientUtils().createProjectUrl(repo.getHttpUrl(), extractContextFromApiUrl());
    String visibility = repo.getVisibility();
    // Internal projects count as private as well; only other visibility values are reported as not
    // private.
    boolean isPrivate = PRIVATE.equals(visibility) || INTERNAL.equals(visibility);
    return new SCMRepository(SourceControlProvider.GITLAB,
        repo.getHttpUrl(),
        repo.getSshUrl(),
        isPrivate,
        projectUrl.getNamespace(),
        projectUrl.getProject(),
        repo.getDescription(),
        repo.getDefaultBranch());
  }

  private List<GitlabRepository> getAllRepos(final int page, final String visibility) throws IOException {
    // Requests projects?visibility=V&per_page=100&page=N&archived=false relative to the client's
    // API URL, so archived projects are never listed.
    Result result = path(PROJECTS)
        .query(VISIBILITY, visibility, PER_PAGE, REPOS_PER_PAGE, PAGE, Integer.toString(page),
            ARCHIVED, Boolean.toString(false))
        .get();
    return Arrays.asList(parseResult(result, GitlabRepository[].class));
  }

  /**
   * API URL for GitLab SaaS is fixed, so there is a simple check here.
   */
  private boolean isOnPrem() {
    return !serverUrl.startsWith(GitLabApiClientUtils.DEFAULT_GITLAB_URL);
  }

  @Override
  protected String getApiClientId() {
    return "GitLabGeneralAPI";
  }

  @Override
  protected HttpRequest prepareRequest(final HttpRequest request) {
    // Changes the request in place, adding the token header and then the content type, and returns
    // the same object.
    addExtraHeaders(request);
    maybeAddContentType(request);
    return request;
  }

  @Override
  protected void addExtraHeaders(final HttpRequest request) {
    // GitLab reads access tokens from this header, unlike the Authorization header other clients
    // use.
    request.addHeader("PRIVATE-TOKEN", token);
  }

  @Override
  protected Class<? extends User> getScmUserType() {
    return GitlabUser.class;
  }
}
