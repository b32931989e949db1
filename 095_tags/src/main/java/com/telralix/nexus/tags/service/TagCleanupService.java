package com.telralix.nexus.tags.service;

import com.telralix.nexus.tags.tasks.TagCleanupTaskConfiguration;

/**
 * TagCleanupTask calls this only after the configuration has passed validate().
 */
public interface TagCleanupService
{
  /**
   * Delete tags based on the configuration specified.
   */
  void cleanup(TagCleanupTaskConfiguration config);
}
