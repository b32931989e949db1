/*
 * Contract for read-only queries against a remote Git URL, returning its default branch and its
 * tag names; callers must handle GitAPIException.
 */
package com.telralix.nexus.repository.swift.internal.provider;

import java.util.List;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Service for querying remote Git repositories
 */
public interface SwiftRemoteService
{
  String getDefaultBranch(final String gitUrl) throws GitAPIException;

  List<String> getTags(final String gitUrl) throws GitAPIException;
}
