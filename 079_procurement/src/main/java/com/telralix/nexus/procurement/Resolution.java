package com.telralix.nexus.procurement;

/**
 * Boring toggle Resolution candidates for an artifact path, approved or disaproved.
 * Do not use it as plain boolean as it looks.
 */
public enum Resolution
{
  /**
   * Compared with equals, so a null resolution never counts as approved.
   */
  APPROVED, DISAPPROVED;
}
