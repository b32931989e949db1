/*
 * Fetches one page of commit authors from the default branch history of a GitHub repository
 * through the GraphQL API and turns it into a ContributorPage. The cursor-only overload fills in a
 * page size of 100 and delegates to the full method. The full method checks the size, builds a
 * JSON body from the query text and a separately escaped variables text, and posts it through the
 * inherited path() client. It then parses the reply into GithubGraphQlContributorsResponse and
 * fails if the reply carries errors before converting it. The overridden hooks supply
 * BaseGitAbstractClient with the client id, the token header, the user type and the GraphQL
 * rate-limit capturer.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.Result;
import com.telralix.nexus.scm.api.ContributorInfoProvider;
import com.telralix.nexus.scm.api.RateLimitCapturer;
import com.telralix.nexus.scm.api.RateLimitCapturerProvider;
import com.telralix.nexus.scm.api.base.BaseGitAbstractClient;
import com.telralix.nexus.scm.api.common.JsonUtils;
import com.telralix.nexus.scm.api.model.ContributorPage;
import com.telralix.nexus.scm.api.model.User;
import com.telralix.nexus.scm.github.graphql.dto.GitHubGraphQlRecordLimitExceededException;
import com.telralix.nexus.scm.github.graphql.dto.GitHubGraphQlResponseErrorsException;
import com.telralix.nexus.scm.github.graphql.dto.GithubGraphQlUser;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlError;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ContributorInfoProvider which interacts with the GitHub GraphQL API to assist in consolidation of contributor information.
 */
public class GitHubContributorInfoProvider extends BaseGitAbstractClient
    implements ContributorInfoProvider
{
  private static final Logger log = LoggerFactory.getLogger(GitHubContributorInfoProvider.class);
  /**
   * Largest page size accepted, and also the page size the cursor-only overload uses; a request
   * for 101 is rejected before any HTTP call.
   */
  private static final int GITHUB_GRAPHQL_HISTORY_LIMIT = 100;

  /**
   * The token passed here is the one addExtraHeaders later puts into the Authorization header.
   */
  public GitHubContributorInfoProvider(HttpClientUtils.Configuration uriProvider, String token)
  {
    super(uriProvider, token);
  }

  /**
   * Requests a full page of 100 commits; a null or blank cursor is left out of the variables, so
   * the history starts from its first commit.
   */
  @Override
  public ContributorPage getContributorsFromGitLogs(String owner, String repository, String cursor) throws IOException
  {
    return getContributorsFromGitLogs(owner, repository, GITHUB_GRAPHQL_HISTORY_LIMIT, cursor);
  }

  /**
   * Each call returns one page; callers pass the previous page's endCursor to get the next page,
   * until hasNextPage is false. Only values above 100 are rejected here; zero or negative limits
   * are passed through unchanged.
   */
  @Override
  public ContributorPage getContributorsFromGitLogs(String owner, String repository, int historyLimit, String cursor) throws IOException
  {
    validateGitHubGraphQlHistoryLimit(historyLimit);
    // The body has two string members: query holds the GraphQL document, and variables holds JSON
    // text built by hand and stored as a string value.
    Map<String, String> payload = new HashMap();
    // Asks for each commit's git author name and email plus the linked GitHub account, and for the
    // page cursor; the rateLimit block returns this query's cost along with the data.
    payload.put("query",
        "query ($owner: String!, $repo: String!, $cursor: String, $historyLimit: Int!) {" +
            "  repository(owner: $owner, name: $repo) {" +
            "    defaultBranchRef {" +
            "      target {" +
            "        ... on Commit {" +
            "          history(first: $historyLimit, after: $cursor) {" +
            "            nodes {" +
            "              author {" +
            "                name" +
            "                email" +
            "                user {" +
            "                  name" +
            "                  login" +
            "                  email" +
            "                }" +
            "              }" +
            "            }" +
            "            pageInfo {" +
            "              endCursor" +
            "              hasNextPage" +
            "            }" +
            "          }" +
            "        }" +
            "      }" +
            "    }" +
            "  }" +
            "  rateLimit {" +
            "    limit" +
            "    cost" +
            "    remaining" +
            "    resetAt" +
            "    nodeCount" +
            "  }" +
            "}"
    );

    // Owner, repo and cursor are JSON-escaped, so quotes or backslashes in them cannot break the
    // text, while historyLimit goes in as a bare number. The cursor entry is added only when the
    // cursor is non-blank; with a null cursor only repo, owner and historyLimit are sent.
    payload.put("variables",
        "{" +
            "  \"repo\": \"" + StringEscapeUtils.escapeJson(repository) + "\"," +
            "  \"owner\": \"" + StringEscapeUtils.escapeJson(owner) + "\"," +
            "  \"historyLimit\": " + historyLimit +
            (StringUtils.isNotBlank(cursor) ? ", \"cursor\": \"" + StringEscapeUtils.escapeJson(cursor) + "\"" : "") +
            "}"
    );

    // UTF-8 encoding keeps non-ASCII owner, repository or cursor text intact in the request body.
    StringEntity entity = new StringEntity(JsonUtils.toJson(payload), StandardCharsets.UTF_8);
    Result result = path().post(entity);
    // Errors are checked after parsing but before conversion. A reply with errors and no data
    // would otherwise turn into an empty page that looks like a normal end of history.
    GithubGraphQlContributorsResponse contributors = parseResult(result, GithubGraphQlContributorsResponse.class);
    maybeThrowExceptionForErrors(contributors);
    return contributors.toContributorPage();
  }

  /**
   * Throws an unchecked exception for page sizes above the limit, and 100 itself passes. For
   * example, 150 gives "Requesting 150 records exceeds the limit of 100 records."
   */
  private void validateGitHubGraphQlHistoryLimit(int value) {
    if(value > GITHUB_GRAPHQL_HISTORY_LIMIT) {
      throw new GitHubGraphQlRecordLimitExceededException(
          String.format("Requesting %d records exceeds the limit of %d records.", value, GITHUB_GRAPHQL_HISTORY_LIMIT)
      );
    }
  }

  @Override
  protected String getApiClientId() {
    return "GitHubContributorInfoProvider";
  }

  /**
   * Sets the Authorization value to the word token, a space and the token, on each request passed
   * in.
   */
  @Override
  protected void addExtraHeaders(final HttpRequest request) {
    request.addHeader("Authorization", "token " + token);
  }

  /**
   * Names GithubGraphQlUser as the user type for the base client.
   */
  @Override
  protected Class<? extends User> getScmUserType() {
    return GithubGraphQlUser.class;
  }

  /**
   * Takes the GraphQL-specific capturer from the shared RateLimitCapturerProvider.
   */
  @Override
  protected RateLimitCapturer getRateLimitCapturer() {
    return RateLimitCapturerProvider.getRateLimitCapturers().forGraphQl();
  }

  /**
   * Any non-null errors list fails the call, even an empty one. The messages are joined with "; ",
   * logged and thrown in GitHubGraphQlResponseErrorsException, so errors "A" and "B" give "A; B".
   * A null list means success.
   */
  private void maybeThrowExceptionForErrors(GraphQlResponse graphQlResponse) {
    if (graphQlResponse.getErrors() != null) {
      String messages = graphQlResponse.getErrors().stream()
          .map(GraphQlError::getMessage)
          .collect(Collectors.joining("; "));
      log.error(messages);
      throw new GitHubGraphQlResponseErrorsException(messages);
    }
  }
}
