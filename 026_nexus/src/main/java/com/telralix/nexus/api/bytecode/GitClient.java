package com.telralix.nexus.api.bytecode;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.Validate;

/**
 * A git client tied to one remote repository. Each method returns the commit id of HEAD afterwards.
 */
public interface GitClient
{
  /**
   * Clones the branch into the empty directory, or updates the clone found there.
   */
  String cloneOrUpdate(File path, String branch) throws GitOperationException;

  /**
   * Creates the branch at HEAD and checks it out.
   */
  String createBranch(File repository, String branch) throws GitOperationException;

  /**
   * Commits the changes to tracked files.
   */
  String commit(File repository, String username, String email, String message) throws GitOperationException;

  /**
   * Pushes HEAD to the branch of the same name on the remote.
   */
  String push(File repository) throws GitOperationException;

  default boolean isEmptyDirectory(final Path directory) throws IOException {
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
      return !entries.iterator().hasNext();
    }
  }

  /**
   * @throws IllegalArgumentException unless the directory exists
   */
  default void validateDirectory(final File directory) {
    Validate.isTrue(directory != null && directory.isDirectory(), "Target must already exist and be a directory: %s",
        directory == null ? null : directory.getAbsolutePath());
  }
}
