/*
 * Holds a user token made of a name-code and a pass-code joined by ':' and hands it to Shiro as an
 * AuthenticationToken, with the name-code as principal and the pass-code array as credentials.
 * Both constructors end in validate(), so every instance has passed its checks. parse() splits a
 * string at the separator and feeds the pieces to the constructor, and render() rebuilds that
 * string. equals and hashCode compare the pass-code by content, while toString leaves it out.
 */
package com.telralix.nexus.usertoken.plugin;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationToken;
import org.sonatype.sisu.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A complete user token, includes parts of the name and pass codes.
 */
public class UserToken
    implements Serializable, AuthenticationToken
{
    /**
     * Separator between name-code and pass-code.
     */
    public static final char SEPARATOR = ':';

    /**
     * Name-code.
     */
    private final String nameCode;

    /**
     * Pass-code.
     */
    private final char[] passCode;

    @InternalAccessible
    public UserToken(final String nameCode, final char[] passCode) {
        this.nameCode = checkNotNull(nameCode);
        this.passCode = checkNotNull(passCode);

        // Runs only after both fields are set, because validate() and length() read them.
        validate();
    }

    @InternalAccessible
    public UserToken(final String nameCode, final String passCode) {
        this(nameCode, checkNotNull(passCode).toCharArray());
    }

    private void validate() {
        checkArgument(!nameCode.isEmpty(), "Name-code must not be empty");
        checkArgument(nameCode.indexOf(SEPARATOR) == -1, "Name-code must not contain a '%s' char", SEPARATOR);
        checkArgument(passCode.length != 0, "Pass-code must not be empty");
        // length() counts the separator, so an 8-char name-code and a 44-char pass-code give 8 +
        // 44 + 1 = 53, which passes.
        checkArgument(length() <= 57, "Length of token must not exceed 57 chars");
    }

    /**
     * Parse a {@link String} into a {@link UserToken}.
     */
    public static UserToken parse(final String value) {
        checkNotNull(value);

        String tmp = value.trim();

        // Splits at the first ':' only, and only the name-code is checked for the separator, so
        // "ab:c:d" gives name-code "ab" and pass-code "c:d".
        int i = tmp.indexOf(SEPARATOR);
        checkArgument(i != -1, "Missing separator");

        checkArgument(i != 0, "Missing name-code");
        // Trimming comes first, so "ab: " is rejected here as missing a pass-code.
        checkArgument(i+1 < tmp.length(), "Missing pass-code");

        String nameCode = tmp.substring(0, i);
        String passCode = tmp.substring(i+1, tmp.length());

        return new UserToken(nameCode, passCode);
    }

    public String getNameCode() {
        return nameCode;
    }

    public char[] getPassCode() {
        // Returns the field itself, so changes a caller makes to the array show up in this token,
        // in equals and in hashCode.
        return passCode;
    }

    public String render() {
        return getNameCode() + SEPARATOR + String.valueOf(getPassCode());
    }

    /**
     * Calculate the overall length of this token.
     */
    public int length() {
        return getNameCode().length() + getPassCode().length + 1;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("{");
        sb.append("nameCode='").append(nameCode).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        UserToken that = (UserToken) obj;
        if (!nameCode.equals(that.nameCode)) {
            return false;
        }
        // Arrays.equals compares contents, since two separate char arrays are never equal under
        // ==.
        if (!Arrays.equals(passCode, that.passCode)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = nameCode.hashCode();
        result = 31 * result + Arrays.hashCode(passCode);
        return result;
    }

    //
    // AuthenticationToken
    //

    @Override
    public Object getPrincipal() {
        return getNameCode();
    }

    @Override
    public Object getCredentials() {
        return getPassCode();
    }
}
