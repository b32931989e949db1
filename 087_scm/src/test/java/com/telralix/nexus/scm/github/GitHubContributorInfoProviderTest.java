/*
 * Runs GitHubContributorInfoProvider against FakeScmServer on one GraphQL path. One test reads a
 * page of commit authors and checks the paging and the cursor sent; the other expects GraphQL
 * errors and an oversized page to fail.
 */
package com.telralix.nexus.scm.github;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.nexus.scm.FakeScmServer;
import com.telralix.nexus.scm.api.model.ContributorPage;
import com.telralix.nexus.scm.github.graphql.contributors.GitHubContributorInfoProvider;
import com.telralix.nexus.scm.github.graphql.dto.GitHubGraphQlRecordLimitExceededException;
import com.telralix.nexus.scm.github.graphql.dto.GitHubGraphQlResponseErrorsException;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Contributors from the commit history, read through a fake GitHub GraphQL endpoint on the loopback interface.
 */
class GitHubContributorInfoProviderTest
{
  private FakeScmServer github;

  private GitHubContributorInfoProvider provider;

  @BeforeEach
  void start() throws IOException {
    github = new FakeScmServer();
    HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
    // The configured server URL is the GraphQL endpoint itself, so every query is a POST to
    // /graphql.
    configuration.setServerUrl(github.url("/graphql"));
    provider = new GitHubContributorInfoProvider(configuration, "t0ken");
  }

  @AfterEach
  void stop() {
    github.close();
  }

  @Test
  void readsOnePageOfContributors() throws IOException {
    // Two history nodes, one of whose authors has no linked user. Both still count as
    // contributors, and the page info passes through.
    github.answer("POST /graphql", 200, "{\"data\":{\"repository\":{\"defaultBranchRef\":{\"target\":{\"history\":{"
        + "\"nodes\":[{\"author\":{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"user\":{\"login\":\"ann\"}}},"
        + "{\"author\":{\"name\":\"Bot\",\"email\":\"bot@example.com\",\"user\":null}}],"
        + "\"pageInfo\":{\"endCursor\":\"c2\",\"hasNextPage\":true}}}}}}}");

    ContributorPage page = provider.getContributorsFromGitLogs("acme", "widgets", "c1");

    assertEquals(2, page.getContributors().size());
    assertEquals("c2", page.getEndCursor());
    assertTrue(page.hasNextPage());
    String body = github.last("POST", "/graphql").body;
    // The cursor sits in the query variables as JSON escaped inside the request's JSON body. Hence
    // the backslash-escaped quotes and the space after the colon.
    assertTrue(body.contains("\\\"cursor\\\": \\\"c1\\\""), body);
    assertEquals("token t0ken", github.last("POST", "/graphql").header("Authorization"));
  }

  @Test
  void graphQlErrorsAndTooLargePagesFail() {
    github.answer("POST /graphql", 200, "{\"errors\":[{\"message\":\"a\"},{\"message\":\"b\"}]}");

    // Error messages are joined with a semicolon and a space into the exception message.
    assertEquals("a; b", assertThrows(GitHubGraphQlResponseErrorsException.class,
        () -> provider.getContributorsFromGitLogs("acme", "widgets", null)).getMessage());
    // A page size of 101 must raise the record limit exception rather than the errors exception
    // the queued answer would produce.
    assertThrows(GitHubGraphQlRecordLimitExceededException.class,
        () -> provider.getContributorsFromGitLogs("acme", "widgets", 101, null));
  }
}
