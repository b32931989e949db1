package com.telralix.nexus.distributed.supportzip;

/**
 * State of the support zip of a node.
 */
public enum Status
{
  CREATING, COMPLETED, FAILED, NODE_UNAVAILABLE
}
