package com.telralix.nexus.scm.api.base;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.nexus.scm.api.GitApiClient;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.api.model.StatusRequest;

import java.io.IOException;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Git clients.
 */
public abstract class BaseGitApiClient
    extends BaseGitAbstractClient
    implements GitApiClient
{
  // logger for this object
  private static final Logger log = LoggerFactory.getLogger(BaseGitApiClient.class);

  // file extension for diffs
  protected static final String DIFF_EXTENSION = ".diff";

  // Status IDs are the indexes for each status type in the list returned by getValidStates
  // Pending State
  private static final int PENDING_INDEX = 0;

  // Success state
  private static final int SUCCESS_INDEX = 1;

  // Failure State
  private static final int FAILURE_INDEX = 2;

  // internal designation of the git server to connect
  protected final String repositoryUrl;

  // cached repo info
  private volatile ProjectUrl projectUrl;

  // constructor
  public BaseGitApiClient(final HttpClientUtils.Configuration config, final String repositoryUrl, final String token) {
    super(config, token);
    // The super constructor checks the token first, so a null token is reported before a null
    // repositoryUrl.
    this.repositoryUrl = MissingSourceControlConfigException.ensureNotNull(repositoryUrl, "repositoryUrl");
  }

  @Override
  public boolean isValidState(final String state) {
    if (state == null) {
      return false;
    }
    return getValidStates().contains(state);
  }

  // returns the supported state for the particular git site
  @Override
  public String getState(final StateType type) {
    if (type != null) {
      if (type == StateType.PENDING) {
        // getValidStates must list pending, success and failure at indexes 0, 1 and 2. A null type
        // returns null.
        return getValidStates().get(PENDING_INDEX);
      }
      else if (type == StateType.SUCCESS) {
        return getValidStates().get(SUCCESS_INDEX);
      }
      else if (type == StateType.FAILURE) {
        return getValidStates().get(FAILURE_INDEX);
      }
    }
    return null;
  }

  // creates the status request to make the check
  @Override
  public StatusRequest createStatusRequest(
      final String state, final String targetUrl, final String description, final String context)
  {
    // get the proper status object for the git service
    StatusRequest request = getStatusRequestInstance();
    // The request instance is created before validation. A null or unknown state throws
    // IllegalArgumentException, and the instance is discarded.
    if (!isValidState(state)) {
      throw new IllegalArgumentException("Invalid state.");
    }
    request.setState(state);
    request.setContext(context);
    request.setDescription(description);
    request.setTargetUrl(targetUrl);
    return request;
  }

  /**
   * The result is cached and subsequent calls return the cached object.
   * @return ProjectUrl representing the configured repository
   */
  @Override
  public ProjectUrl getProjectUrl() {
    // Double-checked locking. The volatile field lets other threads see a fully built ProjectUrl,
    // which is created at most once per client.
    if (projectUrl == null) {
      synchronized (this) {
        if (projectUrl == null) {
          projectUrl = getClientUtils().createProjectUrl(repositoryUrl, extractContextFromApiUrl());
        }
      }
    }
    return projectUrl;
  }

  /**
   * When we receive a 404 from the git server, we will call this method.
   * It logs a warning pointing at the validity of the repositoryUrl and
   * the possibility that the user token for accessing the repository is
   * inaccurately set up or has insufficient privileges.
   *
   * Note: In most cases, verifyStatusCode will throw an HttpResponseException
   *       and this method will only be called prior to that.
   */
  @Override
  protected void handleNotFound() {
    log.warn("The git server returned 404 (NotFound). Ensure that the value of repositoryUrl '{}' is valid and the user token has the permission to access your repository.", repositoryUrl);
  }

  // returns the status object in the proper instantiation for the git service
  @Override
  public abstract StatusRequest getStatusRequestInstance();

  // returns the proper git namespace - in some git services this value is the user or name id
  protected String getProjectNamespace() {
    return getProjectUrl().getNamespace();
  }

  // returns the name of the project
  protected String getProjectName() {
    return getProjectUrl().getProject();
  }

  @Override
  protected void addAcceptHeader(final HttpRequest request) {
    // The Accept value comes from the server-specific client utils, not a fixed JSON type.
    request.addHeader(HttpHeaders.ACCEPT, getClientUtils().getApiContentType());
  }

  // returns the default branch for a given repository url
  // Default implementation, meant to be overridden by subclasses
  @Override
  public String getDefaultBranch()
      throws IOException
  {
    log.debug("Returning empty string as default branch for {}.", repositoryUrl);
    // Subclasses that cannot find the branch return an empty string, not null.
    return "";
  }
}
