// Stand-in for the outside scanner library: the action a policy evaluation calls for.
package com.telralix.insight.brain.client;

public enum PolicyAction
{
  NONE,
  WARN,
  FAIL
}
