package com.telralix.nexus.migration.client.http;

/**
 * Turns the indefinite retry of the agent's requests on and off, around calls that must go through (the
 * changelog's purge, a repository's finish).
 */
public interface RequestMonitorController
{
  void setIndefiniteRetry(boolean indefiniteRetry);
}
