package com.telralix.nexus.migration.ui;

/**
 * A repository of the older server as the wizard lists it: whether it can be migrated, and if not, why.
 */
public record RepositoryXO(
    String name,
    String id,
    String type,
    String format,
    boolean supported,
    String status)
{
  // empty
}
