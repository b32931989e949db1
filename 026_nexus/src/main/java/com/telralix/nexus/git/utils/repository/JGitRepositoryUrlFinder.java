/*
 * Reads the url of the remote named origin from the configuration of a repository opened through
 * the inherited getJGitRepository. A trailing .git is trimmed, and any failure turns into an empty
 * result.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.api.bytecode.JGitRepositoryFactory;

import java.util.Optional;

import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGitRepositoryUrlFinder
    extends JGitRepositoryFactory
    implements RepositoryUrlFinder
{

  private static final Logger log = LoggerFactory.getLogger(JGitRepositoryUrlFinder.class);

  private final String repositoryPath;

  JGitRepositoryUrlFinder() {
    this(null);
  }

  JGitRepositoryUrlFinder(final String repositoryPath) {
    this.repositoryPath = repositoryPath;
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    try {
      Config config = getJGitRepository(repositoryPath).getConfig();
      String url = config.getString("remote", "origin", "url");
      // lastIndexOf finds the suffix that endsWith just confirmed, so only the final .git is cut,
      // turning "team/app.git" into "team/app". Unlike the environment finder, a blank url is
      // kept.
      if (url != null && url.endsWith(".git")) {
        url = url.substring(0, url.lastIndexOf(".git"));
      }
      return Optional.ofNullable(url);
    } catch (Exception ex) {
      log.debug("Failed to get the repository URL due to:", ex);
    }
    return Optional.empty();
  }

  @Override
  public String getDescription() {
    return "jGit";
  }

}
