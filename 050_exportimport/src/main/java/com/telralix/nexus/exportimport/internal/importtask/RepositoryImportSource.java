package com.telralix.nexus.exportimport.internal.importtask;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.Function;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The directory an import reads: its files, walked in depth, with the ".nexus" folders of the export's
 * attributes, tags and delta files left out.
 */
public class RepositoryImportSource
{
  private static final String NEXUS_FOLDER = ".nexus";

  private final String path;

  public RepositoryImportSource(final String path) {
    this.path = checkNotNull(path);
  }

  public String path() {
    return path;
  }

  /**
   * Visits each file; the visitor's answer continues, skips the rest of the folder, or ends the walk.
   */
  public void walk(final Function<Path, FileVisitResult> visitor) throws IOException {
    Files.walkFileTree(Path.of(path), new SimpleFileVisitor<>()
    {
      @Override
      public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
        return NEXUS_FOLDER.equals(String.valueOf(dir.getFileName())) ? FileVisitResult.SKIP_SUBTREE
            : FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
        return visitor.apply(file);
      }
    });
  }

  @Override
  public String toString() {
    return path;
  }
}
