package com.telralix.nexus.scm.gitlab;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.Result;
import com.telralix.nexus.scm.api.base.BaseGitAbstractClient;
import com.telralix.nexus.scm.api.base.MissingSourceControlConfigException;
import com.telralix.nexus.scm.api.common.JsonUtils;
import com.telralix.nexus.scm.api.model.User;
import com.telralix.nexus.scm.gitlab.dto.GitlabUser;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.HttpRequest;

/**
 * A client of the GitLab REST API v4 at the configured API URL, for the repository given, authenticated with the
 * PRIVATE-TOKEN header.
 */
public class GitLabApiClient
    extends BaseGitAbstractClient
{
  private static final String VERSION = "version";

  public GitLabApiClient(final HttpClientUtils.Configuration config, final String repositoryUrl, final String token) {
    super(config, token);
    MissingSourceControlConfigException.ensureNotNull(repositoryUrl, "repositoryUrl");
  }

  /**
   * The version the GitLab server reports, or null when its answer names none.
   *
   * @throws IOException when the server cannot be reached or answers with an error status
   */
  public String getGitLabVersion() throws IOException {
    Result result = path(VERSION).get();
    verifyStatusCode(result);
    JsonNode version = result.text() == null ? null : JsonUtils.getRootNode(result.text()).get(VERSION);
    return version == null || version.isNull() ? null : version.asText();
  }

  @Override
  protected String getApiClientId() {
    return "GitLabAPI";
  }

  @Override
  protected void addExtraHeaders(final HttpRequest request) {
    request.addHeader("PRIVATE-TOKEN", token);
  }

  @Override
  protected Class<? extends User> getScmUserType() {
    return GitlabUser.class;
  }
}
