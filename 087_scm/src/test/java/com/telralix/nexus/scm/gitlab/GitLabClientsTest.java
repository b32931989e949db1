/*
 * Runs the GitLab clients against FakeScmServer. It lists every project page by page for each
 * visibility, and finds the API base URL by probing the version path with a token. Each test gets
 * a fresh server, and project builds one listing entry in the JSON shape GitlabRepository reads.
 */
package com.telralix.nexus.scm.gitlab;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.nexus.scm.FakeScmServer;
import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.SourceControlProvider;
import com.telralix.nexus.scm.api.model.SCMRepository;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GitLab clients against a fake GitLab installed under the context path /gitlab, on the loopback interface.
 */
class GitLabClientsTest
{
  private FakeScmServer gitlab;

  @BeforeEach
  void start() throws IOException {
    gitlab = new FakeScmServer();
  }

  @AfterEach
  void stop() {
    gitlab.close();
  }

  private static String project(final String path, final String visibility) {
    return "{\"http_url_to_repo\":\"https://gitlab.example.com/gitlab/" + path + ".git\",\"ssh_url_to_repo\":\"git@gitlab.example.com:"
        + path + ".git\",\"visibility\":\"" + visibility + "\",\"description\":\"d\",\"default_branch\":\"main\"}";
  }

  @Test
  void listsPrivateAndInternalProjectsPageByPage() throws IOException {
    // The four answers are taken in order: private page 1 with one project, private page 2 empty,
    // internal page 1, internal page 2 empty. An empty page ends a visibility.
    gitlab.answer("GET /gitlab/api/v4/projects", 200, "[" + project("grp/sub/one", "private") + "]")
        .answer("GET /gitlab/api/v4/projects", 200, "[]")
        .answer("GET /gitlab/api/v4/projects", 200, "[" + project("grp/two", "internal") + "]")
        .answer("GET /gitlab/api/v4/projects", 200, "[]");
    HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
    configuration.setServerUrl(gitlab.url("/gitlab/api/v4/"));

    List<SCMRepository> repositories = new GitLabGeneralSCMApiClient(configuration, "t0ken").listAllRepositories();

    // The /gitlab context stays out of the namespace, which keeps every segment before the
    // project. Internal projects count as private too.
    assertEquals(List.of("grp/sub one", "grp two"),
        repositories.stream().map(r -> r.getNamespace() + " " + r.getProject()).collect(Collectors.toList()));
    assertTrue(repositories.stream().allMatch(SCMRepository::isPrivate));
    assertEquals(SourceControlProvider.GITLAB, repositories.get(0).getProvider());
    assertEquals("main", repositories.get(0).getDefaultBranch());
    List<FakeScmServer.Request> listings = gitlab.requests.stream()
        .filter(r -> r.path.equals("/gitlab/api/v4/projects")).collect(Collectors.toList());
    assertEquals("t0ken", listings.get(0).header("PRIVATE-TOKEN"));
    // Queries are compared exactly, parameter order included; the fourth request is internal page
    // 2.
    assertEquals("visibility=private&per_page=100&page=1&archived=false", listings.get(0).query);
    assertEquals("visibility=internal&per_page=100&page=2&archived=false", listings.get(3).query);
  }

  @Test
  void apiUrlIsFoundByProbingTheRepositoryPath() {
    // Only the version path under /gitlab answers, so the client must find that base from the
    // repository path alone.
    gitlab.answer("GET /gitlab/api/v4/version", 200, "{\"version\":\"16.11.0\"}");
    GitLabApiClientUtils utils = new GitLabApiClientUtils(new HttpClientUtils.Configuration());

    assertEquals(gitlab.url("/gitlab/api/v4/"), utils.getApiUrl(gitlab.url("/gitlab/grp/app"), "t0ken"));
    // The public GitLab host yields its root api/v4 base.
    assertEquals("https://gitlab.com/api/v4/", utils.getBaseApiUrl("https://gitlab.com/grp/app"));
  }

  @Test
  void rejectedTokenStillShowsTheApiButNoAnswerFails() {
    gitlab.answer("GET /api/v4/version", 401, "{\"message\":\"401 Unauthorized\"}");
    GitLabApiClientUtils utils = new GitLabApiClientUtils(new HttpClientUtils.Configuration());

    // A 401 still shows the API lives there, so the URL is returned despite the wrong token.
    assertEquals(gitlab.url("/api/v4/"), utils.getApiUrl(gitlab.url("/grp/app"), "wrong"));

    // With the server closed no probe is answered, and getApiUrl must report the URL as invalid.
    gitlab.close();
    assertThrows(InvalidRepositoryUrlException.class, () -> utils.getApiUrl(gitlab.url("/grp/app"), "t0ken"));
  }
}
