/*
 * Value object holding a SAML user's username, display name and role membership. Equality and
 * hashing use only username and display name, so two principals that differ only in membership
 * compare equal.
 */
package com.telralix.nexus.saml.internal;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Simple property object representing user principal information present in a SAML request. These will be resolved
 * with a record from Nexus upon authentication.
 */
public class SamlUserPrincipal
{
  private final String username;

  private final String displayName;

  /**
   * Keeps roles in insertion order. The three-argument constructor copies the roles in, so later
   * changes to the caller's set are not seen here.
   */
  private final Set<String> membership = new LinkedHashSet<>();

  public SamlUserPrincipal(final String username, final String displayName) {
    this.username = username;
    this.displayName = displayName;
  }

  public SamlUserPrincipal(final String username, final String displayName, final Set<String> membership) {
    this(username, displayName);
    // A null membership leaves the set empty rather than failing.
    if (membership != null) {
      this.membership.addAll(membership);
    }
  }

  public String getUsername() {
    return username;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Returns the internal set itself, so callers can change it.
   */
  public Set<String> getMembership() {
    return membership;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SamlUserPrincipal that = (SamlUserPrincipal) o;
    return Objects.equals(username, that.username) && Objects.equals(displayName, that.displayName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(username, displayName);
  }

  /**
   * Shows only the username, which is what log lines formatting this principal print.
   */
  @Override
  public String toString() {
    return getUsername();
  }
}
