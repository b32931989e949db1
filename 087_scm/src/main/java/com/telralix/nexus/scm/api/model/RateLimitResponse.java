package com.telralix.nexus.scm.api.model;

/**
 * SCM Request API history response
 */
public interface RateLimitResponse
{
  int getLimit();

  void setLimit(int limit);

  int getUsed();

  void setUsed(int used);

  /**
   * @return Returns Remaining hit count of requests in api limit, if the response uses some hits from limit then this number will be reduced.
   */
  int getRemaining();

  void setRemaining(int remaining);

  /**
   * @return Time in epoch (seconds) remaining until the api limit will reset and restore the hit counts.
   */
  long getResetEpochTime();

  /**
   * Takes epoch seconds, as the getter returns; multiply by 1000 for java.util.Date or any
   * millisecond API.
   */
  void setResetEpochTime(long rateResetEpoch);

  String getCategory();

  void setCategory(String category);
}
