/*
 * Pull request states with lenient JSON parsing: each value is written as its constant name and
 * read back case-insensitively.
 */
package com.telralix.nexus.scm.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Possible values for Pull Request State.
 */
public enum PullRequestState
{
  OPEN,
  CLOSED,
  MERGED,
  LOCKED,
  UNKNOWN;

  private static final Logger log = LoggerFactory.getLogger(PullRequestState.class);

  @Override
  @JsonValue
  public String toString() {
    return name();
  }

  /**
   * Null gives null and "opened" in any case gives OPEN. Other text is upper-cased with the
   * English locale and matched by name, so "merged" gives MERGED, while "draft" is logged at debug
   * level and gives UNKNOWN.
   */
  @JsonCreator
  public static PullRequestState fromString(String shortName) {
    if (shortName == null) {
      return null;
    }
    if (shortName.equalsIgnoreCase("opened")) {
      return OPEN;
    }
    try {
      return PullRequestState.valueOf(shortName.toUpperCase(Locale.ENGLISH));
    } catch (IllegalArgumentException e) {
      log.debug("Encountered invalid pull request state '{}, setting to '{}'", shortName, UNKNOWN);
      return UNKNOWN;
   }
  }
}
