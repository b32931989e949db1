/*
 * Collects commit hash finders in the order the with methods are called. build returns either one
 * finder or an aggregate that also carries the fallback. Every environment variable finder
 * receives the builder's single Environment, so withEnvironmentOverride acts on the object those
 * finders read, whether they were added before or after it.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.api.bytecode.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CommitHashFinderBuilder {

  final Environment environment = new Environment();

  final List<CommitHashFinder> finders = new LinkedList<>();

  String fallback;

  public CommitHashFinderBuilder withEnvironmentVariableDefault() {
    finders.add(new EnvironmentVariableCommitHashFinder(environment));
    return this;
  }

  public CommitHashFinderBuilder withEnvironmentVariableNamed(String name) {
    finders.add(new EnvironmentVariableCommitHashFinder(environment, name));
    return this;
  }

  public CommitHashFinderBuilder withGitRepo() {
    finders.add(new JGitCommitHashFinder());
    return this;
  }

  public CommitHashFinderBuilder withGitRepoAtPath(String path) {
    finders.add(new JGitCommitHashFinder(path));
    return this;
  }

  /**
   * A later call replaces an earlier fallback, and build treats a null or whitespace-only value as
   * no fallback.
   */
  public CommitHashFinderBuilder withFallBack(String fallback) {
    this.fallback = fallback;
    return this;
  }

  public CommitHashFinder build() {
    // With no usable fallback and exactly one finder, that finder is returned unwrapped. Zero
    // finders, or a non-blank fallback, always yield an aggregate, even one wrapping an empty
    // array.
    if (StringUtils.isBlank(fallback) && finders.size() == 1) {
      return finders.get(0);
    }
    return new AggregateCommitHashFinder(fallback, finders.toArray(new CommitHashFinder[0]));
  }

  public CommitHashFinderBuilder withEnvironmentOverride(Map<String, String> environment) {
    this.environment.override(environment);
    return this;
  }

}
