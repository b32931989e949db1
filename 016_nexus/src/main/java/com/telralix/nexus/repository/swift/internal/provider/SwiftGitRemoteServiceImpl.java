/*
 * Answers remote Git queries with JGit ls-remote, without cloning, each call bounded by the
 * timeout in SwiftConstants.
 */
package com.telralix.nexus.repository.swift.internal.provider;

import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.springframework.stereotype.Component;

@Component
public class SwiftGitRemoteServiceImpl implements SwiftRemoteService
{
  @Override
  public String getDefaultBranch(final String gitUrl) throws GitAPIException {
    // Finds the ref named HEAD and strips "refs/heads/" from the name of its target, so a HEAD
    // pointing at refs/heads/develop yields "develop"; if no HEAD is listed the result is "main".
    return Git.lsRemoteRepository()
        .setRemote(gitUrl)
        .setTimeout(SwiftConstants.GIT_TIMEOUT_SECONDS)
        .call()
        .stream()
        .filter(ref -> ref.getName().equals("HEAD"))
        .findFirst()
        .map(ref -> ref.getTarget().getName().replace("refs/heads/", ""))
        .orElse("main");
  }

  @Override
  public List<String> getTags(final String gitUrl) throws GitAPIException {
    // Only tag refs are requested, and each name loses its "refs/tags/" prefix, e.g.
    // refs/tags/1.2.0 becomes "1.2.0".
    Collection<Ref> refs = Git.lsRemoteRepository()
        .setRemote(gitUrl)
        .setTags(true)
        .setHeads(false)
        .setTimeout(SwiftConstants.GIT_TIMEOUT_SECONDS)
        .call();

    return refs.stream()
        .map(ref -> ref.getName().replace("refs/tags/", ""))
        .collect(Collectors.toList());
  }
}
