/*
 * Turns a stream of blob event lines into a RepositoryFileListing. ADDED and UPDATE lines append
 * their blob path to a listing file named after the prefix, and DELETED lines become unique delete
 * entries of the form d plus the file name up to its first dot. The listing path is set only once
 * an add or update is seen, so it stays null when none occur. The deleted list is always set, and
 * may be empty.
 */
package com.telralix.nexus.replication.cli;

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
import java.util.List;

public class RepositoryFileListingReader {
  private static final String REPOSITORY_FILE_LISTING_SUFFIX = "-listing.txt";
  private static final String ADD_EVENT = "ADDED";
  private static final String UPDATE_EVENT = "UPDATE";
  private static final String DELETE_EVENT = "DELETED";
  private static final String DELETE_LOG_CODE = "d";

  public RepositoryFileListing getRepositoryFileListing(final File repositoryFileListingDir,
                                         final InputStream fileListing,
                                         final String fileListingPrefix) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(fileListing, StandardCharsets.UTF_8));

    List<String> deletedBlobs = new ArrayList<>();
    Path path = Paths.get(repositoryFileListingDir.toString(), fileListingPrefix + REPOSITORY_FILE_LISTING_SUFFIX);
    RepositoryFileListing repositoryFileListing = new RepositoryFileListing();

    for (String line; (line = reader.readLine()) != null;) {

      if (line.isEmpty()) {
        continue;
      }

      // startsWith also matches longer words such as UPDATED; each matching line needs a second
      // space-separated token, which is taken as the blob path.
      if (line.startsWith(ADD_EVENT) || line.startsWith(UPDATE_EVENT)) {
        if (repositoryFileListing.getPath() == null) {
          // avoid empty files
          repositoryFileListing.setPath(path);
        }

        String[] parts = line.split(" ");
        String blobPart = parts[1];

        // CREATE with APPEND adds to any file already at this path rather than replacing it.
        Files.write(path, (blobPart + '\n').getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
      } else if (line.startsWith(DELETE_EVENT)) {
        // sample format on web server -> DELETED blobs/default/75/ec/4b/a8/content/75ec4ba8-795d-44e3-9687-9dd3f3ebd40b.properties
        // we need a delete log statement of form: d 75ec4ba8-795d-44e3-9687-9dd3f3ebd40b.properties
        // The file name is cut at its first dot, so the sample yields "d
        // 75ec4ba8-795d-44e3-9687-9dd3f3ebd40b" without the extension.
        String[] parts = line.split(" ");

        String blobPart = parts[1];
        // With no slash, lastIndexOf gives -1, so the whole token is kept as the file name.
        String fileName = blobPart.substring(blobPart.lastIndexOf("/") + 1);
        int dot = fileName.indexOf('.');
        String deleteLine = DELETE_LOG_CODE + " " + (dot < 0 ? fileName : fileName.substring(0, dot));

        // Duplicate deletes are dropped by a linear search, which keeps first-seen order.
        if (!deletedBlobs.contains(deleteLine)) {
          deletedBlobs.add(deleteLine);
        }
      }

    }

    repositoryFileListing.setDeletedBlobIds(deletedBlobs);
    return repositoryFileListing;
  }

}
