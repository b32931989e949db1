package com.telralix.nexus.distributed.internal.upgrade;

/**
 * Thrown when an upgrade request fails.
 */
public class UpgradeRequestException
    extends Exception
{
  /**
   * Holds only a message; no cause is attached.
   */
  public UpgradeRequestException(String message) {
    super(message);
  }
}
