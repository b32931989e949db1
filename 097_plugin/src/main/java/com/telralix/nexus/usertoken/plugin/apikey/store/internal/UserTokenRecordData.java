/*
 * Holds one user token record: the owning principals, the token, an optional creation date and an
 * optional creator user ID and realm. The shorter constructors funnel into the five-argument one,
 * which rejects null principals or token but lets the date and creator fields stay null. The
 * OffsetDateTime overload first converts through DateHelper. The user name is not stored but
 * derived from the principals on each call. Equality and hashing cover only created, principals
 * and token, so two records that differ only in creator info are equal.
 */
package com.telralix.nexus.usertoken.plugin.apikey.store.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.InternalAccessible;
import org.sonatype.nexus.common.time.DateHelper;

/**
 * User token record.
 */
public class UserTokenRecordData
    implements UserTokenRecord
{
  private PrincipalCollection principals;

  private UserToken userToken;

  /**
   * This is the actual creation date of the token.
   */
  private Date created;

  /**
   * User ID of the user who created this token.
   */
  private String createdByUserId;

  /**
   * Realm of the user who created this token.
   */
  private String createdByRealm;

  @InternalAccessible
  public UserTokenRecordData(
      final PrincipalCollection principals,
      final UserToken userToken,
      final @Nullable Date created)
  {
    // Leaves both creator fields null.
    this(principals, userToken, created, null, null);
  }

  @InternalAccessible
  public UserTokenRecordData(
      final PrincipalCollection principals,
      final UserToken userToken,
      final @Nullable OffsetDateTime created)
  {
    // Converts the timestamp to a Date so every record keeps the same date type; creator fields
    // stay null.
    this(principals, userToken, DateHelper.toDate(created), null, null);
  }

  @InternalAccessible
  public UserTokenRecordData(
      final PrincipalCollection principals,
      final UserToken userToken,
      final @Nullable Date created,
      final @Nullable String createdByUserId,
      final @Nullable String createdByRealm)
  {
    // A null principals or token fails here with NullPointerException, while created and the
    // creator fields may be null.
    this.principals = Preconditions.checkNotNull(principals);
    this.userToken = Preconditions.checkNotNull(userToken);
    this.created = created;
    this.createdByUserId = createdByUserId;
    this.createdByRealm = createdByRealm;
  }

  @Override
  public PrincipalCollection getPrincipals() {
    return principals;
  }

  @Override
  public String getUserName() {
    // Computed from the principals on every call, so it follows any change made through copy.
    return UserNameHelper.get(getPrincipals());
  }

  @Override
  public UserToken getUserToken() {
    return userToken;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  @Override
  public String getCreatedByUserId() {
    return createdByUserId;
  }

  @Override
  public String getCreatedByRealm() {
    return createdByRealm;
  }

  /**
   * Overwrites every field with the other record's values, nulls included; object references such
   * as the token are shared rather than cloned.
   */
  public void copy(final UserTokenRecordData other) {
    this.created = other.created;
    this.principals = other.principals;
    this.userToken = other.userToken;
    this.createdByUserId = other.createdByUserId;
    this.createdByRealm = other.createdByRealm;
  }

  @Override
  public int hashCode() {
    // Creator fields are left out to match equals, so records differing only in who created them
    // hash alike.
    return Objects.hash(created, principals, userToken);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass instance is never equal to this one.
    if (getClass() != obj.getClass()) {
      return false;
    }
    UserTokenRecordData other = (UserTokenRecordData) obj;
    if (!Objects.equals(created, other.created)) {
      return false;
    }
    if (!Objects.equals(principals, other.principals)) {
      return false;
    }
    if (!Objects.equals(userToken, other.userToken)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Creator fields are not printed.
    return getClass().getSimpleName() + "{" +
        "userName='" + this.getUserName() + '\'' +
        ", principals=" + principals +
        ", userToken=" + userToken +
        ", created=" + created +
        '}';
  }
}
