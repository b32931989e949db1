package com.telralix.nexus.exportimport.internal.importtask;

import org.sonatype.nexus.repository.Repository;

/**
 * A prerequisite of an import: checked before anything is imported; a failed check logs why and stops the import.
 */
public interface ImportValidation
{
  boolean check(RepositoryImportSource source, Repository repository, boolean hardLinkEnabled);
}
