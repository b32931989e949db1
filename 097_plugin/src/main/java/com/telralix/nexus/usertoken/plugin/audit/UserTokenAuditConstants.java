package com.telralix.nexus.usertoken.plugin.audit;

/**
 * Constants for user token admin audit events.
 *
 */
public final class UserTokenAuditConstants
{
  /**
   * Only static constants live here, so the private constructor blocks instantiation. Events from
   * UserTokenAuditHelper always carry DOMAIN as their domain; the TYPE_ strings below are values
   * for its type parameter.
   */
  private UserTokenAuditConstants() {}

  /**
   * Domain for user token admin audit events.
   */
  public static final String DOMAIN = "security.usertoken.admin";

  // Event type constants

  /** User token created */
  public static final String TYPE_CREATE = "created";

  /** User token successfully decrypted/read */
  public static final String TYPE_READ = "read";

  /** User tokens listed */
  public static final String TYPE_LIST = "listed";

  /** User token deleted */
  public static final String TYPE_DELETE = "deleted";

  /** All user tokens deleted */
  public static final String TYPE_DELETE_ALL = "deleted_all";

  /** User tokens deleted by realm */
  public static final String TYPE_DELETE_BY_REALM = "deleted_by_realm";

  /** Bulk delete all tokens operation initiated */
  public static final String TYPE_BULK_DELETE_ALL = "bulk_delete_all";

  /** User token configuration updated */
  public static final String TYPE_CONFIG_UPDATE = "config_update";

  /** Expired user tokens cleaned up */
  public static final String TYPE_CLEANUP_EXPIRED = "cleanup_expired";
}
