/*
 * Keeps the latest IQ Server error message for each repository ID, replacing any earlier one,
 * until reset() clears it.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;

@Named
@Singleton
public class IQErrorManager
{
  private ConcurrentMap<String, String> errorMessageMap = new ConcurrentHashMap<>();

  public void reset(final String repositoryId) {
    errorMessageMap.remove(repositoryId);
  }

  public void addErrorMessage(final String repositoryId, final Exception e) {
    // Builds user-facing text: a message "timeout" gives "Error communicating with IQ Server:
    // timeout. Please check the logs for details." A null or empty message gives just the prefix
    // with a period added.
    String message = "Error communicating with IQ Server";
    if (StringUtils.isNotEmpty(e.getMessage())) {
      message += ": " + e.getMessage();
    }
    if (!message.endsWith(".")) {
      message += '.';
    }
    message += " Please check the logs for details.";
    errorMessageMap.put(repositoryId, message);
  }

  /**
   * Returns null when no error is recorded for the repository.
   */
  public String getErrorMessage(final String repositoryId) {
    return errorMessageMap.get(repositoryId);
  }
}
