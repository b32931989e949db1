/*
 * Checks how each provider splits a repository URL into context, namespace and project, which API
 * URLs it derives from a host, which URLs it rejects, and what SourceControlProvider reports about
 * features. parts joins the three parts with pipes and prints null for a missing one, so one
 * assertion covers a whole split.
 */
package com.telralix.nexus.scm.api.dto;

import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.SourceControlProvider;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.azure.dto.AzureProjectUrl;
import com.telralix.nexus.scm.bitbucket.BitbucketApiClientUtils;
import com.telralix.nexus.scm.github.GitHubApiClientUtils;
import com.telralix.nexus.scm.gitlab.dto.GitlabProjectUrl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectUrlsTest
{
  private static String parts(final ProjectUrl url) {
    return url.getContext() + "|" + url.getNamespace() + "|" + url.getProject();
  }

  @Test
  void repositoryUrlsSplitIntoNamespaceAndProject() {
    // A trailing .git is dropped from the project, and getUrl comes back without it and with a
    // closing slash.
    ProjectUrl github = new GitHubApiClientUtils().createProjectUrl("https://github.com/acme/widgets.git");
    assertEquals("null|acme|widgets", parts(github));
    assertEquals("https://github.com/acme/widgets/", github.getUrl());
    assertTrue(github.pathMatches("/acme/*"));

    // On GitLab every segment before the last forms the namespace. When a context is given, a
    // matching first segment is reported as the context instead.
    assertEquals("null|grp/sub|app", parts(new GitlabProjectUrl("https://gitlab.example.com/grp/sub/app")));
    assertEquals("gitlab|grp|app", parts(new GitlabProjectUrl("https://host/gitlab/grp/app", "gitlab")));
    AzureProjectUrl azure = new AzureProjectUrl("https://dev.azure.com/org/proj/_git/repo");
    assertEquals("null|org/proj|repo", parts(azure));
    assertEquals("/org/proj/_git/repo", azure.getPath());

    BitbucketApiClientUtils bitbucket = new BitbucketApiClientUtils();
    // Clone URLs under scm and browse URLs under projects/repos both yield the project key and
    // slug. The segment before scm becomes the context.
    assertEquals("bitbucket|PROJ|repo", parts(bitbucket.createProjectUrl("https://host/bitbucket/scm/PROJ/repo.git")));
    assertEquals("null|PROJ|repo", parts(bitbucket.createProjectUrl("https://host/projects/PROJ/repos/repo/browse")));
    assertEquals("null|workspace|repo", parts(bitbucket.createProjectUrl("https://bitbucket.org/workspace/repo")));
  }

  /**
   * With only one segment after the context, as in /gitlab/app, that segment stays the namespace.
   * gitlabber only starts with the context, so it is kept whole.
   */
  @Test
  void gitlabContextIsOnlyRemovedAsAWholeSegmentBeforeANamespace() {
    assertEquals("gitlab|gitlab|app", parts(new GitlabProjectUrl("https://host/gitlab/app", "gitlab")));
    assertEquals("gitlab|gitlabber|app", parts(new GitlabProjectUrl("https://host/gitlabber/app", "gitlab")));
  }

  @Test
  void apiUrlsDependOnTheHost() {
    GitHubApiClientUtils github = new GitHubApiClientUtils();
    // The public host gets its own API host. Any other host, port kept, gets api/v3 for REST and
    // api/graphql for GraphQL.
    assertEquals("https://api.github.com/", github.getApiUrl("https://github.com/acme/widgets"));
    assertEquals("https://ghe.example.com:8443/api/v3/", github.getApiUrl("https://ghe.example.com:8443/acme/widgets"));
    assertEquals("https://ghe.example.com/api/graphql", github.getPullRequestInfoProviderUrl("https://ghe.example.com/acme/w"));

    BitbucketApiClientUtils bitbucket = new BitbucketApiClientUtils();
    assertEquals("https://api.bitbucket.org/2.0/", bitbucket.getApiUrl("https://bitbucket.org/workspace/repo"));
    assertEquals("https://host/bitbucket/rest/api/1.0/", bitbucket.getApiUrl("https://host/bitbucket/scm/PROJ/repo.git"));
    // The maximum includes the three dots: seven kept characters plus the dots make ten.
    assertEquals("abcdefg...", BitbucketApiClientUtils.abbreviate("abcdefghijklmnop", 10, "summary"));
  }

  @Test
  void malformedUrlsAndBannedCharactersAreRejected() {
    // GitHub needs both a namespace and a project, a semicolon is banned on GitLab, Azure needs
    // the _git marker, Bitbucket needs a known layout, and plain text is no URL.
    assertThrows(InvalidRepositoryUrlException.class, () -> new GitHubApiClientUtils().createProjectUrl("https://github.com/acme"));
    assertThrows(InvalidRepositoryUrlException.class, () -> new GitlabProjectUrl("https://gitlab.com/grp/a;b"));
    assertThrows(InvalidRepositoryUrlException.class, () -> new AzureProjectUrl("https://dev.azure.com/org/proj/repo"));
    assertThrows(InvalidRepositoryUrlException.class, () -> new BitbucketApiClientUtils().createProjectUrl("https://host/a/b/c"));
    assertThrows(InvalidRepositoryUrlException.class, () -> new GitHubApiClientUtils().createProjectUrl("not a url"));
  }

  @Test
  void providersTellTheirFeaturesAndReadBackFromJsonNames() {
    assertTrue(SourceControlProvider.GITHUB.supportsStatusChecks());
    assertTrue(SourceControlProvider.BITBUCKET.supportsCodeInsights());
    assertFalse(SourceControlProvider.BITBUCKET.supportsEmbeddedHtmlInMarkdown("https://host"));
    assertTrue(SourceControlProvider.AZURE.supportsPullRequestStatusCreation());
    assertTrue(SourceControlProvider.AZURE.requiresUsername());
    assertFalse(SourceControlProvider.GITLAB.requiresUsername());
    assertFalse(SourceControlProvider.GITHUB.isScmSecured("https://github.com/acme/widgets"));
    assertTrue(SourceControlProvider.GITHUB.isScmSecured("https://ghe.example.com/acme/widgets"));
    // fromString must read back what toString writes.
    assertEquals(SourceControlProvider.BITBUCKET, SourceControlProvider.fromString(SourceControlProvider.BITBUCKET.toString()));
  }
}
