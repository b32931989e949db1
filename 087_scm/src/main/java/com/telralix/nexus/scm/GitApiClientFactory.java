/*
 * Builds clients for a source control hosting provider from a SourceControlProvider value, an HTTP
 * configuration and credentials. Each factory method first checks its required arguments with
 * ensureNotNull, then switches on the provider to construct the matching implementation, and
 * throws UnsupportedOperationException for any provider it has no case for. createConfiguration
 * supplies an HTTP configuration whose user agent names this client and its package version, and
 * the one-argument getGitApiClientUtils uses it as the default. The factory keeps no mutable
 * state, and every successful call constructs new objects.
 */
package com.telralix.nexus.scm;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.nexus.scm.api.ContributorInfoProvider;
import com.telralix.nexus.scm.api.GeneralSCMApiClient;
import com.telralix.nexus.scm.api.GitApiClient;
import com.telralix.nexus.scm.api.GitApiClientUtils;
import com.telralix.nexus.scm.api.PullRequestInfoProvider;
import com.telralix.nexus.scm.azure.AzureApiClient;
import com.telralix.nexus.scm.azure.AzureApiClientUtils;
import com.telralix.nexus.scm.azure.AzureGeneralSCMApiClient;
import com.telralix.nexus.scm.azure.AzureMarkdownProcessor;
import com.telralix.nexus.scm.bitbucket.BitbucketApiClientUtils;
import com.telralix.nexus.scm.bitbucket.DelegatingBitbucketApiClient;
import com.telralix.nexus.scm.bitbucket.DelegatingBitbucketGeneralSCMApiClient;
import com.telralix.nexus.scm.github.GitHubApiClient;
import com.telralix.nexus.scm.github.GitHubApiClientUtils;
import com.telralix.nexus.scm.github.GitHubGeneralSCMApiClient;
import com.telralix.nexus.scm.github.graphql.GitHubGraphQlClient;
import com.telralix.nexus.scm.github.graphql.contributors.GitHubContributorInfoProvider;
import com.telralix.nexus.scm.gitlab.GitLabApiClient;
import com.telralix.nexus.scm.gitlab.GitLabApiClientUtils;
import com.telralix.nexus.scm.gitlab.GitLabGeneralSCMApiClient;

import static com.telralix.nexus.scm.api.base.MissingSourceControlConfigException.ensureNotNull;

public class GitApiClientFactory {

  /**
   * Labels handed to ensureNotNull along with each required argument, so each check names the
   * setting it guards.
   */
  private static final String SOURCE_CONTROL_PROVIDER = "sourceControlProvider";
  private static final String CONFIGURATION = "configuration";
  private static final String TOKEN = "token";
  private static final String USERNAME = "username";
  private static final String REPOSITORY_URL = "repositoryUrl";

  /**
   * Public so tests can assert the user agent string that createConfiguration builds.
   */
  @VisibleForTesting
  public static final String SOURCE_CONTROL_USER_AGENT_PREFIX = "Nexus_SCM_Client";

  public HttpClientUtils.Configuration createConfiguration() {
    HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
    // getImplementationVersion reads the package's Implementation-Version manifest attribute and
    // returns null when there is none, so the agent becomes "Nexus_SCM_Client_" followed by the
    // version, or "Nexus_SCM_Client_null" when run outside a packaged jar.
    configuration.setUserAgent(SOURCE_CONTROL_USER_AGENT_PREFIX + "_" + getClass().getPackage().getImplementationVersion());
    return configuration;
  }

  /**
   * Only provider, configuration and token are checked here; repositoryUrl and username pass
   * through unchecked, and username is not passed at all for GitHub and GitLab.
   */
  public GitApiClient getGitApiClient(
      final SourceControlProvider sourceControlProvider,
      final HttpClientUtils.Configuration configuration,
      final String repositoryUrl,
      final String username,
      final String token)
  {
    ensureNotNull(sourceControlProvider, SOURCE_CONTROL_PROVIDER);
    ensureNotNull(configuration, CONFIGURATION);
    ensureNotNull(token, TOKEN);

    // The null checks must come first, because switching on a null enum value throws
    // NullPointerException before any case is chosen.
    switch (sourceControlProvider) {
      case GITHUB:
        return new GitHubApiClient(configuration, repositoryUrl, token);
      case GITLAB:
        return new GitLabApiClient(configuration, repositoryUrl, token);
      case BITBUCKET:
        return new DelegatingBitbucketApiClient<>(configuration, repositoryUrl, username, token);
      case AZURE:
        // Each Azure client gets its own new AzureMarkdownProcessor.
        return new AzureApiClient(configuration, repositoryUrl, username, token, new AzureMarkdownProcessor());
      default:
        // Reached for any SourceControlProvider constant without a case above, so a new provider
        // value needs a case in every factory method or its callers fail here.
        throw new UnsupportedOperationException(String.format("Provider '%s' not yet supported", sourceControlProvider));
    }
  }

  /**
   * Convenience overload that supplies a default configuration from createConfiguration, so the
   * user agent is always set.
   */
  public GitApiClientUtils getGitApiClientUtils(final SourceControlProvider sourceControlProvider) {
    return getGitApiClientUtils(sourceControlProvider, createConfiguration());
  }

  /**
   * Only the GitLab utilities receive the configuration, and it is not null-checked here, so a
   * null configuration is passed straight to GitLabApiClientUtils.
   */
  public GitApiClientUtils getGitApiClientUtils(final SourceControlProvider sourceControlProvider,
                                                final HttpClientUtils.Configuration configuration)
  {
    ensureNotNull(sourceControlProvider, SOURCE_CONTROL_PROVIDER);

    switch (sourceControlProvider) {
      case GITHUB:
        return new GitHubApiClientUtils();
      case GITLAB:
        return new GitLabApiClientUtils(configuration);
      case BITBUCKET:
        return new BitbucketApiClientUtils();
      case AZURE:
        return new AzureApiClientUtils();
      default:
        throw new UnsupportedOperationException(String.format("Provider '%s' not yet supported", sourceControlProvider));
    }
  }

  /**
   * Unlike getGitApiClient, username and token come before repositoryUrl. GitHub needs only the
   * token, GitLab also needs repositoryUrl, and Bitbucket and Azure need both repositoryUrl and
   * username.
   */
  public PullRequestInfoProvider getPullRequestInfoClient(
      final SourceControlProvider sourceControlProvider,
      final HttpClientUtils.Configuration configuration,
      final String username,
      final String token,
      final String repositoryUrl)
  {
    ensureNotNull(sourceControlProvider, SOURCE_CONTROL_PROVIDER);
    ensureNotNull(configuration, CONFIGURATION);
    ensureNotNull(token, TOKEN);

    switch (sourceControlProvider) {
      case GITHUB:
        // GitHub pull request data comes from the GraphQL client, which is built without any
        // repository URL.
        return new GitHubGraphQlClient(configuration, token);
      case GITLAB:
        // The URL check sits inside the case, so a missing URL only fails for the providers that
        // use it.
        ensureNotNull(repositoryUrl, REPOSITORY_URL);
        return new GitLabApiClient(configuration, repositoryUrl, token);
      case BITBUCKET:
        ensureNotNull(repositoryUrl, REPOSITORY_URL);
        ensureNotNull(username, USERNAME);
        return new DelegatingBitbucketApiClient<>(configuration, repositoryUrl, username, token);
      case AZURE:
        ensureNotNull(repositoryUrl, REPOSITORY_URL);
        ensureNotNull(username, USERNAME);
        return new AzureApiClient(configuration, repositoryUrl, username, token, new AzureMarkdownProcessor());
      default:
          throw new UnsupportedOperationException(String.format("Provider '%s' not yet supported", sourceControlProvider));
    }
  }

  /**
   * GitHub is the only provider with a contributor client; every other provider throws.
   */
  public ContributorInfoProvider getContributorInfoClient(
      final SourceControlProvider sourceControlProvider,
      final HttpClientUtils.Configuration configuration,
      final String token)
  {
    ensureNotNull(sourceControlProvider, SOURCE_CONTROL_PROVIDER);
    ensureNotNull(configuration, CONFIGURATION);
    ensureNotNull(token, TOKEN);

    switch (sourceControlProvider) {
      case GITHUB:
        return new GitHubContributorInfoProvider(configuration, token);
      default:
        throw new UnsupportedOperationException(String.format("Provider '%s' not yet supported", sourceControlProvider));
    }
  }

  /**
   * These clients are built without a repository URL; username is checked only for Bitbucket and
   * Azure, whose constructors take it.
   */
  public GeneralSCMApiClient getGeneralSCMApiClient(
      final SourceControlProvider sourceControlProvider,
      final HttpClientUtils.Configuration configuration,
      final String username,
      final String token)
  {
    ensureNotNull(sourceControlProvider, SOURCE_CONTROL_PROVIDER);
    ensureNotNull(configuration, CONFIGURATION);
    ensureNotNull(token, TOKEN);

    switch (sourceControlProvider) {
      case GITHUB:
        return new GitHubGeneralSCMApiClient(configuration, token);
      case GITLAB:
        return new GitLabGeneralSCMApiClient(configuration, token);
      case BITBUCKET:
        ensureNotNull(username, USERNAME);
        return new DelegatingBitbucketGeneralSCMApiClient(configuration, username, token);
      case AZURE:
        ensureNotNull(username, USERNAME);
        return new AzureGeneralSCMApiClient(configuration, username, token);
      default:
        throw new UnsupportedOperationException(String.format("Provider '%s' not yet supported", sourceControlProvider));
    }
  }
}
