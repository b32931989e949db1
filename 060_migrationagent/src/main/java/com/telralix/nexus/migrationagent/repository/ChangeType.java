/*
 * Kinds of change that a changelog entry can record, stored by constant name, so renaming one
 * breaks reading rows already saved.
 */
package com.telralix.nexus.migrationagent.repository;

/**
 * Repository change-type.
 */
public enum ChangeType
{
  CREATE,
  UPDATE,
  DELETE,

  CREATE_DELETED,
  UPDATE_DELETED,
  PARSE_PACKAGE_ERROR,
}
