package com.telralix.nexus.usertoken.plugin.helper;

import java.util.concurrent.TimeUnit;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

/**
 * Expiry of user tokens: a token expires the given number of days after it was created.
 */
public final class UserTokenHelper
{
  private UserTokenHelper() {
  }

  /**
   * The time (epoch milliseconds) the token expires at.
   */
  public static long getExpirationTimeStamp(final UserTokenRecord record, final int days) {
    return record.getCreated().getTime() + TimeUnit.DAYS.toMillis(days);
  }

  public static boolean isTokenExpired(final UserTokenRecord record, final int days) {
    return record.getCreated() != null && System.currentTimeMillis() >= getExpirationTimeStamp(record, days);
  }
}
