package com.telralix.nexus.git.utils.api;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The arguments of each native git call, without the git executable; with(...) appends the call's own arguments,
 * e.g. CHECKOUT.with("main") gives "checkout main".
 */
public enum NativeGitCommands
{
  CHECKOUT("checkout"),
  CLEAN("clean", "--force", "-d", "-x"),
  COMMIT("commit", "-a"),
  CONFIG_LOCAL("config", "--local"),
  CREATE_BRANCH_AND_CHECKOUT("checkout", "-b"),
  /** followed by the branch, the URL and the target */
  DEEP_CLONE("clone", "--no-checkout", "--branch"),
  DEEP_FETCH("fetch", "origin"),
  EXEC_PATH("--exec-path"),
  GET_ORIGIN("remote", "get-url", "origin"),
  GIT_STATUS("status", "--porcelain"),
  HARD_RESET("reset", "--hard"),
  /** exits with 128 when the reference does not exist */
  HEAD_EXISTS("show-ref", "--verify"),
  HEAD_REF("rev-parse", "HEAD"),
  LS_REMOTE("ls-remote", "--heads"),
  MERGE_BASE("merge-base"),
  PUSH("push", "origin", "HEAD"),
  SET_ORIGIN("remote", "set-url", "origin"),
  /** followed by the branch, the URL and the target */
  SHALLOW_CLONE("clone", "--depth", "1", "--no-checkout", "--branch"),
  SHALLOW_FETCH("fetch", "--depth", "1", "origin"),
  SPARSE_CHECKOUT("config", "core.sparseCheckout", "true"),
  VERSION("--version");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    this.commands = Arrays.asList(commands);
  }

  public List<String> getCommands() {
    return commands;
  }

  public List<String> with(final String... args) {
    return Stream.concat(commands.stream(), Arrays.stream(args)).collect(Collectors.toList());
  }
}
