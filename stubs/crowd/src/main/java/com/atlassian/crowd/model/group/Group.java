/*
 * Stand-in for the Crowd client library (no registry serves it): a group of the directory.
 */
package com.atlassian.crowd.model.group;

public interface Group
{
  String getName();
}
