/*
 * Collects repository URL finders in the order the with methods are called. build returns either
 * one finder or an aggregate that also carries the fallback. Every environment variable finder
 * receives this builder's single Environment, so withEnvironmentOverride acts on the very object
 * those finders read, whether they were added before or after the call.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.api.bytecode.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RepositoryUrlFinderBuilder {

  final Environment environment = new Environment();

  final List<RepositoryUrlFinder> finders = new LinkedList<>();

  String fallback;

  public RepositoryUrlFinderBuilder withEnvironmentVariableDefault() {
    finders.add(new EnvironmentVariableRepositoryUrlFinder(environment));
    return this;
  }

  public RepositoryUrlFinderBuilder withEnvironmentVariableNamed(String name) {
    finders.add(new EnvironmentVariableRepositoryUrlFinder(environment, name));
    return this;
  }

  public RepositoryUrlFinderBuilder withGitRepo() {
    finders.add(new JGitRepositoryUrlFinder());
    return this;
  }

  public RepositoryUrlFinderBuilder withGitRepoAtPath(String path) {
    finders.add(new JGitRepositoryUrlFinder(path));
    return this;
  }

  /**
   * A later call replaces an earlier fallback, and build treats a null or whitespace-only value as
   * no fallback.
   */
  public RepositoryUrlFinderBuilder withFallBack(String fallback) {
    this.fallback = fallback;
    return this;
  }

  public RepositoryUrlFinder build() {
    // With no usable fallback and exactly one finder, that finder is returned unwrapped. Zero
    // finders, or a non-blank fallback, always yield an aggregate, even one wrapping an empty
    // array.
    if (StringUtils.isBlank(fallback) && finders.size() == 1) {
      return finders.get(0);
    }
    return new AggregateRepositoryUrlFinder(fallback, finders.toArray(new RepositoryUrlFinder[0]));
  }

  public RepositoryUrlFinderBuilder withEnvironmentOverride(Map<String, String> environment) {
    this.environment.override(environment);
    return this;
  }

}
