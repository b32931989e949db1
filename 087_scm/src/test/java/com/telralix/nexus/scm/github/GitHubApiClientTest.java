/*
 * Drives GitHubApiClient over real HTTP against FakeScmServer. Each test queues answers for REST
 * paths, calls the client, then checks both the results and the requests the fake recorded. start
 * gives every test a fresh server and a client whose configured server URL is the fake's root. The
 * repository URL still names the public host, so REST paths are expected under REPO.
 */
package com.telralix.nexus.scm.github;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.nexus.scm.FakeScmServer;
import com.telralix.nexus.scm.api.DiffPosition;
import com.telralix.nexus.scm.api.GitApiClient.StateType;
import com.telralix.nexus.scm.api.base.MissingSourceControlConfigException;
import com.telralix.nexus.scm.api.model.StatusRequest;
import com.telralix.nexus.scm.api.model.ValidationResult;
import com.telralix.nexus.scm.github.dto.GithubStatus;

import java.io.IOException;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GitHub REST client against a fake GitHub API on the loopback interface.
 */
class GitHubApiClientTest
{
  private static final String REPO = "/repos/acme/widgets";

  private FakeScmServer github;

  private GitHubApiClient client;

  @BeforeEach
  void start() throws IOException {
    github = new FakeScmServer();
    HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
    configuration.setServerUrl(github.url("/"));
    client = new GitHubApiClient(configuration, "https://github.com/acme/widgets", "t0ken");
  }

  @AfterEach
  void stop() {
    github.close();
  }

  @Test
  void setsStatusesAndReadsRepository() throws IOException {
    github.answer("POST " + REPO + "/statuses/abc123", 201, "{\"id\":7,\"state\":\"success\",\"context\":\"policy\"}")
        .answer("GET " + REPO + "/branches/main", 200, "{\"name\":\"main\"}")
        .answer("GET " + REPO, 200, "{\"private\":true,\"ssh_url\":\"git@github.com:acme/widgets.git\"}")
        .answer("GET " + REPO + "/contributors", 200, "[{\"login\":\"ann\"},{\"login\":\"bob\"},{\"login\":\"ann\"}]");

    // createStatus returns a general type, so the cast is needed to read the id. The recorded POST
    // then shows the token header, the v3 JSON Accept type and the body fields.
    StatusRequest request = client.createStatusRequest(client.getState(StateType.SUCCESS),
        "https://ci.example.com/1", "all good", "policy");
    GithubStatus status = (GithubStatus) client.createStatus("abc123", request);

    assertEquals(7L, status.getId());
    FakeScmServer.Request sent = github.last("POST", REPO + "/statuses/abc123");
    assertEquals("token t0ken", sent.header("Authorization"));
    assertEquals("application/vnd.github.v3+json", sent.header("Accept"));
    assertEquals("application/json", sent.header("Content-Type"));
    assertTrue(sent.body.contains("\"target_url\":\"https://ci.example.com/1\""), sent.body);
    assertTrue(sent.body.contains("\"context\":\"policy\""), sent.body);
    // No answer is queued for this branch, so the fake's 404 must read as false, not as an error.
    assertTrue(client.isBranchOnServer("main"));
    assertFalse(client.isBranchOnServer("gone"));
    assertTrue(client.isRepositoryPrivate());
    assertEquals("git@github.com:acme/widgets.git", client.getSshUrl());
    // One login is listed twice in the answer; the Set comparison shows that duplicates collapse.
    assertEquals(Set.of("ann", "bob"), client.getRepositoryContributorsUsernames());
  }

  @Test
  void commentsOnPullRequestsAndReadsTheirDiff() throws IOException {
    github.answer("POST " + REPO + "/issues/5/comments", 201, "{\"id\":11}")
        .answer("PATCH " + REPO + "/issues/comments/11", 200, "{\"id\":11}")
        .answer("DELETE " + REPO + "/issues/comments/11", 204, "")
        .answer("POST " + REPO + "/pulls/5/comments", 201, "{\"id\":12}")
        .answer("GET " + REPO + "/pulls/5.diff", 200, "diff --git a/pom.xml b/pom.xml")
        .answer("PATCH " + REPO + "/pulls/5", 200, "{}");

    assertEquals(11L, client.createPullRequestComment(5, "first").getId());
    // The null argument must be left out: the PATCH body checked below holds only the new text.
    assertEquals(11L, client.updatePullRequestComment(11L, 5, null, "edited").getId());
    client.deletePullRequestComment(11L);
    // Line comments go to the pulls comments path, not the issues one, and the body must name the
    // file.
    assertEquals(12L, client.createPullRequestLineComment(5, "here", "abc", new DiffPosition("pom.xml", 3, 1, 4, 1)).getId());
    // The diff comes back as raw text. The request adds the diff media type to Accept, which the
    // fake joins after the JSON type.
    assertEquals("diff --git a/pom.xml b/pom.xml", client.getDiff(5).getText());
    client.closePullRequest(5);

    assertEquals("{\"body\":\"edited\"}", github.last("PATCH", REPO + "/issues/comments/11").body);
    assertTrue(github.last("POST", REPO + "/pulls/5/comments").body.contains("\"path\":\"pom.xml\""));
    assertEquals("application/vnd.github.v3+json, application/vnd.github.v3.diff",
        github.last("GET", REPO + "/pulls/5.diff").header("Accept"));
    assertEquals("{\"state\":\"closed\"}", github.last("PATCH", REPO + "/pulls/5").body);
  }

  @Test
  void pullRequestCreationWaitsOutSecondaryRateLimit() throws IOException {
    // A 403 secondary rate limit with a Retry-After of one second comes first, then the 201
    // repeats. The client must retry and then stop, making exactly two POSTs.
    github.answer("POST " + REPO + "/pulls", 403, "{\"message\":\"You have exceeded a secondary rate limit\"}", "Retry-After", "1")
        .answer("POST " + REPO + "/pulls", 201, "{\"number\":9,\"html_url\":\"https://github.com/acme/widgets/pull/9\"}");

    assertEquals("https://github.com/acme/widgets/pull/9", client.createPullRequest("fix", "main", "Fix", "Body").getUrl());
    assertEquals(2, github.count("POST", REPO + "/pulls"));
    assertTrue(github.last("POST", REPO + "/pulls").body.contains("\"head\":\"fix\""));
  }

  @Test
  void tokenPermissionsAreCheckedWithAnInvalidPullRequest() throws IOException {
    // The check posts a pull request that should fail validation. A 422 counts as valid
    // permissions; the 403 that then repeats counts as denied, with a message naming the repo
    // scope.
    github.answer("POST " + REPO + "/pulls", 422, "{\"message\":\"Validation Failed\"}")
        .answer("POST " + REPO + "/pulls", 403, "{\"message\":\"Resource not accessible by integration\"}");

    assertTrue(client.validateTokenPermissions().isValid());
    ValidationResult denied = client.validateTokenPermissions();
    assertFalse(denied.isValid());
    assertTrue(denied.getMessage().contains("Required scope: 'repo'"));
  }

  @Test
  void userIdIsAskedOnceAndCachedForTheToken() throws IOException {
    github.answer("GET /user", 200, "{\"login\":\"bot\",\"id\":1,\"node_id\":\"MDQ6VXNlcjE=\"}");
    HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
    configuration.setServerUrl(github.url("/"));
    // A separate client with its own token. The second getUserId call must be answered without
    // another GET /user.
    GitHubApiClient other = new GitHubApiClient(configuration, "https://github.com/acme/other", "cached-token");

    assertEquals("MDQ6VXNlcjE=", other.getUserId());
    assertEquals("MDQ6VXNlcjE=", other.getUserId());
    assertEquals(1, github.count("GET", "/user"));
  }

  @Test
  void badRequestsAndServerErrorsFail() {
    github.answer("GET " + REPO, 404, "{\"message\":\"Not Found\"}");

    // An unknown state name, a null commit hash, a 404 status and an unsupported status kind each
    // raise their own exception. The 404 keeps its status code.
    assertThrows(IllegalArgumentException.class, () -> client.createStatusRequest("done", "c", "d", "u"));
    assertThrows(MissingSourceControlConfigException.class, () -> client.createStatus(null, client.getStatusRequestInstance()));
    assertEquals(404, assertThrows(HttpResponseException.class, () -> client.isRepositoryPrivate()).getStatusCode());
    assertThrows(UnsupportedOperationException.class, () -> client.createPullRequestStatus(1, null));
  }
}
