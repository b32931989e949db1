package com.telralix.nexus.scm.api;

import com.telralix.nexus.scm.api.model.ContributorPage;

import java.io.IOException;

/**
 * Both defaults fail, so an SCM gives contributor discovery only by overriding the overload that
 * callers use.
 */
public interface ContributorInfoProvider
{

  /**
   * Fallback implementation for contributor discovery via Git log analysis.
   * @param org The organisation or project name (depending on SCM)
   * @param repository The repository name
   * @return ContributorPage containing a list of contributors found through Git log analysis
   * @throws IOException If the operation fails
   */
  default ContributorPage getContributorsFromGitLogs(String org, String repository, String cursor) throws IOException {
    // Unsupported is reported as an IOException, so callers cannot tell it apart from a failed
    // remote call. This overload does not delegate to the historyLimit one.
    throw new IOException("Operation not available for SCM");
  }

  /**
   * Fallback implementation for contributor discovery via Git log analysis.
   * @param org The organisation or project name (depending on SCM)
   * @param repository The repository name
   * @param cursor The cursor used in the paginated results to get the next 'page'
   * @param historyLimit the maximum number of entries to read from each repository history.
   * @return Contributor page with list of contributors found through analysing Git logs and cursor for next page
   * @throws IOException If the operation fails
   */
  default ContributorPage getContributorsFromGitLogs(String org, String repository, int historyLimit, String cursor)
      throws IOException
  {
    // Same failure as the overload without historyLimit. Overriding one does not enable the other.
    throw new IOException("Operation not available for SCM");
  }
}
