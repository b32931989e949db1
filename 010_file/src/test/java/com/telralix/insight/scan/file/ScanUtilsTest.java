/*
 * Checks ScanUtils against real files in a temporary directory. setHash with a DefaultDigester
 * fills the SHA-1 and SHA-512 of a file, and adds a SHA-256 when the Config asks for it or the
 * file is an AI model, where a valid Git LFS pointer supplies its oid instead. handleError counts
 * each error and flags the item when one is given, and getRelativePath strips a base directory.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.model.ScanItem;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.zip.ZipCryptoException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanUtilsTest
{
  /**
   * The SHA-1 the tests expect for the five-byte content hello; HELLO_SHA256 is the SHA-256 they
   * expect for it.
   */
  private static final String HELLO_SHA1 = "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d";

  private static final String HELLO_SHA256 = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";

  @TempDir
  Path dir;

  private TFile file(final String name, final String content) throws IOException {
    return new TFile(Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile());
  }

  @Test
  void setsContentHashesOfAFile() throws Exception {
    ScanItem item = new ScanItem();

    ScanUtils.setHash(item, file("a.txt", "hello"), new DefaultDigester(), new Config());

    assertEquals(HELLO_SHA1, item.getSha1());
    // 128 hex characters make a 512-bit digest, so only the length is checked.
    assertEquals(128, item.getSha512().length());
    // With the default Config and a .txt file, no SHA-256 is set.
    assertNull(item.getSha256());
    assertFalse(item.isAIModel());

    Config withSha256 = new Config();
    withSha256.includeSha256 = true;
    ScanUtils.setHash(item, file("b.txt", "hello"), new DefaultDigester(), withSha256);
    assertEquals(HELLO_SHA256, item.getSha256());
  }

  @Test
  void aiModelFilesGetSha256AndGitLfsPointersGiveTheirOid() throws Exception {
    ScanItem weights = new ScanItem();
    ScanUtils.setHash(weights, file("model.safetensors", "hello"), new DefaultDigester(), new Config());
    assertTrue(weights.isAIModel());
    assertEquals(HELLO_SHA256, weights.getSha256());

    // A well-formed pointer oid of 64 hex characters, which setHash stores as the SHA-256 instead
    // of hashing the pointer text.
    String oid = "a".repeat(64);
    ScanItem pointer = new ScanItem();
    ScanUtils.setHash(pointer, file("model.gguf", "version https://git-lfs.github.com/spec/v1\noid sha256:" + oid
        + "\nsize 123\n"), new DefaultDigester(), new Config());
    assertEquals(oid, pointer.getSha256());

    ScanItem badPointer = new ScanItem();
    TFile bad = file("bad.onnx", "version https://git-lfs.github.com/spec/v1\noid sha256:xyz\n");
    ScanUtils.setHash(badPointer, bad, new DefaultDigester(), new Config());
    // An oid that is not 64 hex characters is not taken; a 64-character SHA-256 is still set.
    assertEquals(64, badPointer.getSha256().length());
    assertFalse(badPointer.getSha256().equals("xyz"));
  }

  @Test
  void errorsAreCountedAndFlagTheItem() {
    Stats stats = new Stats();
    ScanItem item = new ScanItem();

    ScanUtils.handleError(stats, new IOException("broken"), item, "x", LoggerFactory.getLogger(getClass()));
    // The ZipCryptoException is wrapped as the cause and the item is null; the error is still
    // counted, with no item to flag.
    ScanUtils.handleError(stats, new IOException(new ZipCryptoException("encrypted")), null, "y",
        LoggerFactory.getLogger(getClass()));

    assertEquals(2, stats.errorCount.get());
    assertTrue(item.hasError());
  }

  @Test
  void relativePathIsTakenFromTheBaseDirectory() {
    File base = new File("/a");

    assertEquals("b/c.txt", ScanUtils.getRelativePath(new File("/a/b/c.txt"), base));
    // The base itself maps to the empty string, and a path outside it maps to null. A relative
    // path comes back unchanged.
    assertEquals("", ScanUtils.getRelativePath(new File("/a"), base));
    assertNull(ScanUtils.getRelativePath(new File("/other/c.txt"), base));
    assertEquals("rel/c.txt", ScanUtils.getRelativePath(new File("rel/c.txt"), base));
  }
}
