/*
 * Holds a user token's name-code and pass-code and serves it to Shiro as an AuthenticationToken,
 * with the name-code as principal and the pass-code array as credentials. Both constructors and
 * parse end in the same validation. So every instance has a non-empty name-code without the
 * separator, a non-empty pass-code and a rendered length of at most 57.
 */
package com.telralix.nexus.usertoken.plugin;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationToken;
import org.sonatype.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A complete user token: its name-code and pass-code ("nameCode:passCode").
 */
public class UserToken
    implements Serializable, AuthenticationToken
{
  public static final char SEPARATOR = ':';

  private final String nameCode;

  private final char[] passCode;

  @InternalAccessible
  public UserToken(final String nameCode, final char[] passCode) {
    this.nameCode = checkNotNull(nameCode);
    this.passCode = checkNotNull(passCode);
    checkArgument(!nameCode.isEmpty(), "Name-code must not be empty");
    checkArgument(nameCode.indexOf(SEPARATOR) == -1, "Name-code must not contain a '%s' char", SEPARATOR);
    checkArgument(passCode.length != 0, "Pass-code must not be empty");
    // length() counts the separator, so a 3-character name-code and a 5-character pass-code give
    // 9.
    checkArgument(length() <= 57, "Length of token must not exceed 57 chars");
  }

  @InternalAccessible
  public UserToken(final String nameCode, final String passCode) {
    this(nameCode, checkNotNull(passCode).toCharArray());
  }

  /**
   * Parses "nameCode:passCode" (the first separator splits).
   */
  public static UserToken parse(final String value) {
    String trimmed = checkNotNull(value).trim();
    int i = trimmed.indexOf(SEPARATOR);
    // Rejects a missing separator, an empty name-code (":x") or an empty pass-code ("x:").
    // Example: " ab:c:d " parses to name-code "ab" and pass-code "c:d".
    checkArgument(i > 0 && i + 1 < trimmed.length(), "Not a user token");
    return new UserToken(trimmed.substring(0, i), trimmed.substring(i + 1));
  }

  public String getNameCode() {
    return nameCode;
  }

  public char[] getPassCode() {
    // Returns the stored array itself, so changes made by the caller alter this token.
    return passCode;
  }

  public String render() {
    return nameCode + SEPARATOR + String.valueOf(passCode);
  }

  public int length() {
    return nameCode.length() + passCode.length + 1;
  }

  @Override
  public String toString() {
    // Leaves the pass-code out of the text.
    return getClass().getSimpleName() + "{nameCode='" + nameCode + "'}";
  }

  @Override
  public boolean equals(final Object obj) {
    // Pass-codes are compared by content, consistent with hashCode below.
    return obj instanceof UserToken that && nameCode.equals(that.nameCode) && Arrays.equals(passCode, that.passCode);
  }

  @Override
  public int hashCode() {
    return 31 * nameCode.hashCode() + Arrays.hashCode(passCode);
  }

  @Override
  public Object getPrincipal() {
    return nameCode;
  }

  @Override
  public Object getCredentials() {
    return passCode;
  }
}
