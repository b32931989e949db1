package com.telralix.analytics.limits;

import java.util.Base64;

/**
 * Class UsageLimitUtil provides utility methods for first date of hard limit exceeded.
 */
public class UsageLimitUtil {
  public static final String FIRST_EXCEEDED_DATE_KEY = "first_date_";

  /**
   * @return masked FIRST_EXCEEDED_DATE_KEY
   */
  public static String getFirstExceededDateKeyMasked(String key) {
    String unmaskedKey = FIRST_EXCEEDED_DATE_KEY + key;
    return Base64.getEncoder().encodeToString(unmaskedKey.getBytes());
  }

}
