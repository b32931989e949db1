package com.telralix.insight.scan.file;

import com.telralix.data.commons.ai.utils.AiModelUtils;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.util.HashUtils;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.zip.ZipCryptoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan utils.
 */
class ScanUtils
{
  private static final Logger log = LoggerFactory.getLogger(ScanUtils.class);
  /**
   * The oid in a git-lfs pointer must be exactly 64 hex digits, in either case, to be accepted.
   */
  private static final Pattern SHA256_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");

  /**
   * Unmounts the given file if it is an archive - logs a WARN on error.
   * @param file The file to be unmounted
   * @param log A logger to log to
   * @param path The path of the file, for logging
   */
  public static void unmount(final TFile file, final Logger log, final String path) {
    if (file.isArchive()) {
      try {
        TVFS.umount(file);
      }
      catch (final IOException e) {
        // best effort unmount
        log.warn("Failed to unmount {}: {}", path, e.getMessage());
        log.debug("Errors details", e);
      }
    }
  }

  /**
   * Handles an error during file scanning by incrementing the error count, logging a warning or an error and optionally
   * flagging the current item on which the error occurred.
   * @param stats Statistics counter to update
   * @param e The exception that occurred
   * @param item The scan item to flag
   * @param path Path of the file that failed
   * @param log Logger to log to
   */
  public static void handleError(final Stats stats, final Exception e, final ScanItem item, final String path,
                                 final Logger log) {
    // Every failure is counted, including encrypted entries that are only logged as warnings.
    stats.errorCount.incrementAndGet();

    if (isCryptoError(e)) {
      log.warn("Skipping encrypted file {}", path);
      log.debug("Error details:", e);
    }
    else {
      log.error("Error for '{}': {}", path, e.getMessage());
      log.error("Error details:", e);
    }
    // A null item means the error is not tied to a scan item, so only the count and the log are
    // updated.
    if (item != null) {
      item.setHasError();
    }
  }

  /**
   * Walks the whole cause chain, so a ZipCryptoException wrapped by other exceptions still counts
   * as an encrypted file.
   */
  private static boolean isCryptoError(final Exception e) {
    Throwable t = e;
    while (t != null) {
      if (t instanceof ZipCryptoException) {
        return true;
      }
      t = t.getCause();
    }
    return false;
  }

  /**
   * Sets all content/metadata hashes onto the given item from the given file.
   * @param item The item to update
   * @param file The file to digest
   * @param digester The digester to hash with
   * @param config The config for hashing
   * @throws Exception On error hashing file
   */
  public static void setHash(final ScanItem item, final TFile file, final Digester digester,
                             final Config config) throws Exception
  {
    boolean potentialAIModelFile = isPotentialAIModelFile(file);

    try (InputStream is = TFileUtils.openInputStream(file))
    {
      // we calculate both SHA256 and SHA512 while streaming to be efficient
      final MessageDigest sha256MessageDigest = MessageDigest.getInstance("SHA-256");
      final DigestInputStream sha256Dis = new DigestInputStream(is, sha256MessageDigest);

      final MessageDigest sha512MessageDigest = MessageDigest.getInstance("SHA-512");
      // The SHA-512 stream wraps the SHA-256 stream, so the one pass the digester reads feeds both
      // digests. They cover only the bytes the digester actually consumed, so read them only after
      // digest() returns.
      final DigestInputStream sha512Dis = new DigestInputStream(sha256Dis, sha512MessageDigest);

      // Hash types not requested in config.hashTypes are absent from the map, and their item
      // fields end up null.
      final Map<HashType, IMatchable> digests = digester.digest(sha512Dis, file.getName(), config.hashTypes);
      final String sha1 = toHexString(digests.get(HashType.CONTENT));
      item.setSha1(sha1);
      item.setSha1JA001(toHexString(digests.get(HashType.BYTECODE)));
      item.setSha1JB001(toHexString(digests.get(HashType.SIGNATURE)));
      // without package name
      item.setSha1JC001(toHexString(digests.get(HashType.NOPKG_BYTECODE)));
      item.setSha1JD001(toHexString(digests.get(HashType.NOPKG_SIGNATURE)));
      // classes
      item.setSha1KA001(toHexString(digests.get(HashType.TYPE)));
      item.setSha1KB001(toHexStrings(digests.get(HashType.FIELD)));
      item.setSha1KC001(toHexStrings(digests.get(HashType.METHOD_SIGNATURE)));
      item.setSha1KD001(toHexStrings(digests.get(HashType.METHOD)));
      // classes without package name
      item.setSha1LA001(toHexString(digests.get(HashType.NOPKG_TYPE)));
      item.setSha1LB001(toHexStrings(digests.get(HashType.NOPKG_FIELD)));
      item.setSha1LC001(toHexStrings(digests.get(HashType.NOPKG_METHOD_SIGNATURE)));
      item.setSha1LD001(toHexStrings(digests.get(HashType.NOPKG_METHOD)));

      // Always set sha512, for sha-256 add if configured OR is potential AI model file
      item.setSha512(HashUtils.toHex(sha512MessageDigest.digest()));
      // SHA-256 is always computed while streaming, but it is stored only when configured or for
      // AI model files.
      if (config.includeSha256 || potentialAIModelFile) {
        item.setSha256(HashUtils.toHex(sha256MessageDigest.digest()));
      }

      if (potentialAIModelFile) {
        item.setAIModel(true);
      }
    }

    // This runs after the computed SHA-256 is set and the stream is closed, so a pointer oid
    // overrides it. The file is reopened to read it.
    if (potentialAIModelFile) {
      // And if it was a AI weight file, and were git lfs stubbing, we'll want to replace the sha256 with the one in the git lfs pointer file
      swapSha256WithLfsPointerIfNecessary(item, file);
    }
  }

  /**
   * If the file is a git-lfs pointer file, replaces the SHA-256 computed on the item by the one declared in the pointer.
   */
  private static void swapSha256WithLfsPointerIfNecessary(final ScanItem item, final TFile file) throws IOException {
    String sha256FromLfs = getSha256FromLfsPointer(file);
    if (sha256FromLfs != null) {
      item.setSha256(sha256FromLfs);
    }
  }

  /**
   * Returns the oid sha256 value from the file if it is a git-lfs pointer file.
   */
  private static String getSha256FromLfsPointer(final TFile file) throws IOException {
    long length = file.length();
    // Files of 1024 bytes or more return null without being opened.
    if (length >= 1024) { // Git LFS pointer files are always < 1KB
      return null;
    }
    try (InputStream is = TFileUtils.openInputStream(file))
    {
      // Decodes with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      // First check if this is a Git LFS pointer file
      String line = reader.readLine();
      // Only the first line is checked for "version". After that, the first "oid sha256:" line
      // decides the result, and later lines are never read. For example, "oid sha256:" followed by
      // 64 hex digits returns those 64 digits.
      if (line != null && line.startsWith("version")) {
        while ((line = reader.readLine()) != null) {
          if (line.startsWith("oid sha256:")) {
            String hash = line.substring("oid sha256:".length());

            if (SHA256_PATTERN.matcher(hash).matches()) {
              return hash;
            } else {
              log.warn("Invalid sha256 hash '{}' in git-lfs pointer file: {}", hash, file.getAbsolutePath());
              return null;
            }

          }
        }
      }
      //No matches, return null
      return null;
    }
  }

  private static boolean isPotentialAIModelFile(final TFile file) {
    return AiModelUtils.isKnownAiModelWeightFile(file.getName());
  }

  private static String toHexString(final IMatchable hash) {
    // Expects single-valued hash types to be Hash instances.
    return hash != null ? ((Hash) hash).toHexString() : null;
  }

  private static String[] toHexStrings(final IMatchable hash) {
    // Null, not an empty array, is returned when there are no hashes.
    String[] result = null;
    if (hash != null) {
      Collection<Hash> hashes = hash.getHashes();
      if (!hashes.isEmpty()) {
        result = new String[hashes.size()];
        int i = 0;
        for (Hash h : hashes) {
          result[i++] = h.toHexString();
        }
      }
    }
    return result;
  }

  /**
   * Convert absolute file path to relative one by extracting portions specified on absolute basedir path from it.
   * 
   * @param file   Absolute file path that need to be converted to relative format
   * @param basedir Base directory path that need to be removed from the file path 
   * @return   Relative path found after removing basedir portion from file path
   */
  public static String getRelativePath(final File file, final File basedir) {

    if (file == null) {
      return null;
    }

    File basedirAbs = basedir;

    // only process if basedir is specified and file path is absolute
    if (basedirAbs == null || !file.isAbsolute()) {
      // Relative files, or a null basedir, come back unchanged as given.
      return file.getPath();
    }

    if (!basedirAbs.isAbsolute()) {
      basedirAbs = basedirAbs.getAbsoluteFile();
    }

    // ok, both files absolute, calculate base path parts to subtract
    String path = "";
    File current = file.getAbsoluteFile();

    // Climbs from the file towards basedir. File.equals compares path strings, so "." or ".."
    // segments are not resolved. With basedir /a and file /a/b/c.txt the result is "b/c.txt". A
    // file equal to basedir gives "".
    while (!basedirAbs.equals(current)) {

      String filename = current.getName();
      current = current.getParentFile();

      // Reaching the root means the file is not under basedir.
      if (current == null) {
        return null;
      }

      if (path.isEmpty()) {
        path = filename;
      } else {
        // Always joins with "/", whatever the platform separator.
        path = filename + "/" + path;
      }

    }
    
    return path;
  }
}
