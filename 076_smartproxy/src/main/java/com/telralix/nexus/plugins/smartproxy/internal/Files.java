package com.telralix.nexus.plugins.smartproxy.internal;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.util.file.DirSupport;
import org.sonatype.sisu.goodies.common.io.Closer;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Util to help working with {@link File} objects.
 */
public class Files
{
  private static final Logger log = LoggerFactory.getLogger(Files.class);

  /**
   * Resolve a potentially relative path against a base-dir.
   *
   * The resulting path will always be an absolute, canonical path.
   *
   * @param baseDir Base directory to resolve <em>path</em> to if its not absolute.
   * @param path    Path to resolve relative to <em>baseDir</em> if its not absolute.
   */
  public static File resolve(final File baseDir, final String path) {
    checkNotNull(baseDir);
    checkNotNull(path);
    // Relative paths are joined to baseDir, e.g. ("/opt/work", "conf/x") gives /opt/work/conf/x.
    // Canonicalising resolves ".." and symlinks, and an IOException becomes unchecked.
    try {
      File file = new File(path);
      if (!file.isAbsolute()) {
        file = new File(baseDir, path);
      }
      return file.getCanonicalFile();
    }
    catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Get the file-system root of a file.
   */
  public static File getRoot(final File file) throws IOException {
    checkNotNull(file);
    File[] roots = File.listRoots();
    if (roots == null || roots.length == 0) {
      throw new IOException("Unable to determine file-system roots");
    }

    // Walks up parents until one equals a listed root, e.g. /a/b/c, /a/b, /a, /.
    File current = file.getAbsoluteFile();
    for (; current != null; current = current.getParentFile()) {
      for (File root : roots) {
        if (current.equals(root)) {
          return root;
        }
      }
    }

    throw new IOException("Unable to determine root of file: " + file);
  }

  /**
   * Determine if two files are on the same file-system.
   */
  public static boolean isSameFileSystem(final File a, final File b) throws IOException {
    checkNotNull(a);
    checkNotNull(b);

    File aRoot = getRoot(a);
    File bRoot = getRoot(b);

    // Compares roots only. Where there is a single root, as on Unix, any two files give true.
    return aRoot.equals(bRoot);
  }

  /**
   * Create a new file.
   */
  public static void create(final File file) throws IOException {
    checkNotNull(file);
    // createNewFile returns false if the file already exists, so an existing file ends in
    // IllegalStateException.
    boolean success = file.createNewFile();
    checkState(success, "Failed to create file: %s", file);
  }

  /**
   * Create directories for file.
   */
  public static void mkdir(final File dir) {
    checkNotNull(dir);
    try {
      DirSupport.mkdir(dir.toPath());
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to create directory: " + dir.getAbsoluteFile(), e);
    }
  }

  /**
   * List the files of a directory, guarding against null returns.
   */
  public static File[] listFiles(final File dir) {
    checkNotNull(dir);

    File[] files = dir.listFiles();
    // listFiles returns null when dir is not a directory or cannot be read. An empty array is used
    // instead, so fileCount gives 0.
    if (files == null) {
      files = new File[0];
    }

    return files;
  }

  /**
   * Count files in a directory.
   */
  public static int fileCount(final File dir) {
    checkNotNull(dir);

    File[] names = listFiles(dir);
    return names.length;
  }

  /**
   * Rename file to be unique w/ a timestamp.
   *
   * @see #rename(File,File)
   */
  public static File renameUnique(final File file) {
    checkNotNull(file);

    // The name gets a millisecond suffix, e.g. data becomes data-<millis>. A second rename of the
    // same name within one millisecond fails the checkState.
    long now = System.currentTimeMillis();
    File renamed = new File(file.getAbsolutePath() + "-" + now);

    log.warn("Moving: {} -> {}", file, renamed);

    // attempt the move
    boolean success = file.renameTo(renamed);
    checkState(success, "Failed to uniquely rename file: %s -> %s", file, renamed);

    return renamed;
  }

  /**
   * Rename a file.
   */
  public static void rename(final File source, final File target) {
    checkNotNull(source);
    checkNotNull(target);

    // renameTo reports failure only through its return value, which becomes an
    // IllegalStateException here.
    boolean success = source.renameTo(target);
    checkState(success, "Failed to rename file: %s -> %s", source, target);
  }

  /**
   * Delete a file.
   */
  public static void delete(final File file) {
    checkNotNull(file);

    // File.delete fails on a non-empty directory.
    boolean success = file.delete();
    checkState(success, "Failed to delete file: %s", file);
  }

  /**
   * Read a file to a string.
   */
  public static String readFile(final File file) throws IOException {
    checkNotNull(file);

    StringBuilder buff = new StringBuilder();
    String line;

    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      while ((line = reader.readLine()) != null) {
        // Every line, including the last, gets "\n", so line endings become "\n" and an empty file
        // gives "".
        buff.append(line).append("\n");
      }
    }
    finally {
      Closer.close(reader);
    }

    return buff.toString();
  }
}
