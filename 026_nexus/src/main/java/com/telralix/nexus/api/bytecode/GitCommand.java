/*
 * Holds the fixed argument prefix of each git command line that the process-based client runs.
 * Callers append branch names, refs or config values with withArgs to get a fresh list for one
 * invocation. The stored lists are the fixed-size lists from Arrays.asList, so adding to the list
 * that getArgs returns throws.
 */
package com.telralix.nexus.api.bytecode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum GitCommand
{

  REPO_EXISTS("git", "rev-parse", "--is-inside-work-tree"),

  GET_ORIGIN("git", "remote", "get-url", "origin"),

  CLEAN("git", "clean", "--force", "-d", "-x"),

  CHECKOUT("git", "checkout"),

  FETCH("git", "fetch", "--depth", "1", "origin"),

  HARD_RESET("git", "reset", "--hard"),

  HEAD_REF("git", "rev-parse", "HEAD"),

  CLONE("git", "clone", "--depth", "1", "--no-checkout", "--branch"),

  SPARSE_CHECKOUT("git", "config", "core.sparseCheckout", "true"),

  CREATE_BRANCH_AND_CHECKOUT("git", "checkout", "-b"),

  HEAD_EXISTS("git", "show-ref", "--verify"),

  COMMIT("git", "commit", "-a"),

  CONFIG_LOCAL("git", "config"),

  GIT_STATUS("git", "status", "--porcelain"),

  PUSH("git", "push", "origin", "HEAD");

  private final List<String> args;

  GitCommand(final String... args) {
    this.args = Arrays.asList(args);
  }

  public List<String> getArgs() {
    return args;
  }

  /**
   * Builds a new list on each call and leaves the constant untouched; for example,
   * CLONE.withArgs("main", url, ".") gives git clone --depth 1 --no-checkout --branch main url .
   */
  public List<String> withArgs(String... extraArgs) {
    return Stream.concat(args.stream(), Arrays.stream(extraArgs)).collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return String.join(" ", args);
  }
}
