/*
 * Stand-in for the Crowd client library (no registry serves it): a user of the directory.
 */
package com.atlassian.crowd.model.user;

public interface User
{
  String getName();

  String getFirstName();

  String getLastName();

  String getDisplayName();

  String getEmailAddress();

  boolean isActive();
}
