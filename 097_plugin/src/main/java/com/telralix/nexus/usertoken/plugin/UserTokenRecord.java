package com.telralix.nexus.usertoken.plugin;

import java.io.Serializable;
import java.util.Date;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * A record of user token including the usertoken and its related information such as principals, etc.
 */
public interface UserTokenRecord
    extends Serializable
{
  /**
   * Principals of user.
   */
  PrincipalCollection getPrincipals();

  /**
   * Username. See {@link PrincipalCollection#getPrimaryPrincipal()}.
   */
  String getUserName();

  /**
   * UserToken.
   */
  UserToken getUserToken();

  /**
   * NameCode. See {@link UserToken#getNameCode()}.
   */
  default String getNameCode() {
    // Throws a NullPointerException if getUserToken() returns null; records are expected to always
    // carry a token.
    return getUserToken().getNameCode();
  }

  /**
   * PassCode. See {@link UserToken#getPassCode()}.
   */
  default char[] getPassCode() {
    return getUserToken().getPassCode();
  }

  /**
   * Created date.
   */
  Date getCreated();

  /**
   * User ID of admin who created this token via API (only present for admin-created tokens).
   */
  default String getCreatedByUserId() {
    // Null unless the implementation tracks admin creation. The REST listing copies this field
    // only when it is non-null.
    return null;
  }

  /**
   * Realm of admin who created this token via API (only present for admin-created tokens).
   */
  default String getCreatedByRealm() {
    return null;
  }
}
