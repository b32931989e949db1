/*
 * Reads a line-based event listing of the form "<EVENT> <repo> <path>" and splits it by
 * repository. Added and updated paths are appended to one listing file per repository in the given
 * directory, while deleted paths become de-duplicated "d <name>" entries held in memory. split
 * reads the input, then passes both maps to mergeAddsAndDeletes, which builds one
 * RepositoryFileListing per repository.
 */
package com.telralix.nexus.replication.cli;

import com.beust.jcommander.internal.Lists;
import com.telralix.nexus.replication.cli.rsync.RepositoryFileListing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Splits the passed in repository file listing in to multiple listing files split by items in the same repository.
 *
 */
public class FileListingSplitter
{
  /**
   * Appended to the repository name to form each file name, so repository r1 writes to
   * r1-listing.txt in the target directory.
   */
  private static final String REPOSITORY_FILE_LISTING_SUFFIX = "-listing.txt";

  private static final String ADD_EVENT = "ADDED";

  private static final String UPDATE_EVENT = "UPDATE";

  private static final String DELETE_EVENT = "DELETED";

  private static final String DELETE_LOG_CODE = "d";

  public List<RepositoryFileListing> split(final File repositoryFileListingDir, final InputStream fileListing) throws IOException {

    // Linked, so the returned listings follow the order in which repositories were first seen with
    // an add or update.
    Map<String, Path> repositoryFileListings = new LinkedHashMap<>();

    BufferedReader reader = new BufferedReader(new InputStreamReader(fileListing, StandardCharsets.UTF_8));

    String line;
    Map<String, List<String>> deletedBlobs = new HashMap<>();
    while ((line = reader.readLine()) != null) { // null at end of input
      if (!line.isEmpty()) {
        // Matching is by prefix, and lines of any other kind are ignored; a matched line with
        // fewer than three space-separated fields throws ArrayIndexOutOfBoundsException.
        if (line.startsWith(ADD_EVENT) || line.startsWith(UPDATE_EVENT)) {
          String[] split = line.split(" ");
          String repo = split[1];
          String path = split[2];
          Path repositoryFileListingPath = repositoryFileListings
              .computeIfAbsent(repo, k -> Paths.get(repositoryFileListingDir.toString(), k + REPOSITORY_FILE_LISTING_SUFFIX));

          // CREATE with APPEND keeps whatever the file already held, so an existing listing file
          // in the directory is extended, not replaced.
          Files.write(
              repositoryFileListingPath,
              (path + '\n').getBytes(StandardCharsets.UTF_8),
              StandardOpenOption.CREATE,
              StandardOpenOption.APPEND);
        } else if (line.startsWith(DELETE_EVENT)) {
          // Keeps only the file name before its first dot, so "DELETED r1 blobs/ab/cd.bytes"
          // yields the entry "d cd".
          String[] split = line.split(" ");
          String repo = split[1];
          String path = split[2];
          String fileName = path.substring(path.lastIndexOf("/") + 1);
          int dot = fileName.indexOf('.');
          String deleteLine = new StringBuilder("d").append(" ").append(dot < 0 ? fileName : fileName.substring(0, dot))
              .toString();

          // Adds only to a list that already exists and skips repeats; a repository's first entry
          // comes from computeIfAbsent below, which runs after this check so that entry is not
          // added twice.
          if (deletedBlobs.get(repo) != null && !deletedBlobs.get(repo).isEmpty() && !deletedBlobs.get(repo)
              .contains(deleteLine)) {
            deletedBlobs.get(repo).add(deleteLine);
          }

          deletedBlobs.computeIfAbsent(repo, k -> Lists.newArrayList(deleteLine));
        }
      }
    }

    return mergeAddsAndDeletes(repositoryFileListings, deletedBlobs);
  }

  private List<RepositoryFileListing> mergeAddsAndDeletes(final Map<String, Path> repositoryFileListings, Map<String, List<String>> deletedBlobs) {

    List<RepositoryFileListing> splitFileListing = repositoryFileListings.entrySet().stream()
        .map(e -> new RepositoryFileListing(e.getKey(),  e.getValue(), deletedBlobs.get(e.getKey())))
        .collect(Collectors.toList());

    // Repositories with adds already carry their deletes (null when they had none), so they are
    // removed from the caller's map; the repositories left in it had only deletes.
    for (RepositoryFileListing repositoryFileListing: splitFileListing ) {
      deletedBlobs.remove(repositoryFileListing.getRepository());
    }

    List<RepositoryFileListing> splitFileListingDeletes = new ArrayList<>();
    // Delete-only repositories follow all the others, in HashMap iteration order, which is
    // unspecified.
    for (String repoKey: deletedBlobs.keySet()) {
      RepositoryFileListing repositoryFileListingDeleted = new RepositoryFileListing(repoKey, deletedBlobs.get(repoKey));
      splitFileListingDeletes.add(repositoryFileListingDeleted);
    }
    splitFileListing.addAll(splitFileListingDeletes);

    return splitFileListing;
  }
}
