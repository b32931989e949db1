/*
 * Feeds Package.resolved files of format versions 1, 2 and 3 to SwiftPackageResolvedProcessor and
 * checks the CycloneDX JSON it returns. Pins with a version become swift package URLs made of host
 * and path, with the slashes percent-encoded. A pin whose location matches the FileVisitor's
 * exclusion pattern is left out. An unknown format version gives null, and JSON that is not an
 * object throws.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SwiftPackageResolvedProcessorTest
{
  @TempDir
  Path dir;

  /**
   * The pattern is searched anywhere in a pin's location, so the third pin of the version 2 test
   * is dropped.
   */
  private final SwiftPackageResolvedProcessor processor =
      new SwiftPackageResolvedProcessor(new FileVisitor(LoggerFactory.getLogger(getClass()), List.of("internal\\.example")));

  private TFile resolved(final String json) throws IOException {
    return new TFile(Files.write(dir.resolve("Package.resolved"), json.getBytes(StandardCharsets.UTF_8)).toFile());
  }

  @Test
  void version2FileBecomesSbomWithSwiftPurls() throws IOException {
    String sbom = processor.process(resolved("{\"version\":2,\"pins\":["
        + "{\"identity\":\"swift-nio\",\"location\":\"https://github.com/apple/swift-nio.git\",\"state\":{\"version\":\"2.62.0\"}},"
        + "{\"identity\":\"dev\",\"location\":\"git@github.com:acme/dev.git\",\"state\":{\"branch\":\"main\"}},"
        + "{\"identity\":\"secret\",\"location\":\"https://internal.example/team/secret\",\"state\":{\"version\":\"1.0.0\"}}]}"));

    assertTrue(sbom.contains("\"bomFormat\" : \"CycloneDX\""), sbom);
    // Trace: the location's host and path without .git, slashes encoded as %2F, then @ and the
    // pinned version.
    assertTrue(sbom.contains("pkg:swift/github.com%2Fapple%2Fswift-nio@2.62.0"), sbom);
    // Neither the branch-pinned second pin nor the excluded third pin may appear anywhere in the
    // output.
    assertFalse(sbom.contains("dev"), sbom);
    assertFalse(sbom.contains("secret"), sbom);
  }

  @Test
  void version1FileKeepsPinsUnderObject() throws IOException {
    // Version 1 nests the pins under object and names them by package and repositoryURL instead of
    // identity and location.
    String sbom = processor.process(resolved("{\"version\":1,\"object\":{\"pins\":[{\"package\":\"Alamofire\","
        + "\"repositoryURL\":\"https://github.com/Alamofire/Alamofire\",\"state\":{\"version\":\"5.8.1\"}}]}}"));

    assertTrue(sbom.contains("pkg:swift/github.com%2FAlamofire%2FAlamofire@5.8.1"), sbom);
  }

  @Test
  void version3FileKeepsPinsAtTopLevel() throws IOException {
    String sbom = processor.process(resolved("{\"originHash\":\"ab12\",\"version\":3,\"pins\":[{\"identity\":\"swift-log\","
        + "\"location\":\"https://github.com/apple/swift-log.git\",\"state\":{\"version\":\"1.5.4\"}}]}"));

    assertTrue(sbom.contains("pkg:swift/github.com%2Fapple%2Fswift-log@1.5.4"), sbom);
  }

  @Test
  void unknownVersionGivesNothingAndBrokenFilesFail() throws IOException {
    assertNull(processor.process(resolved("{\"version\":4,\"pins\":[]}")));
    TFile broken = resolved("[1, 2]");
    assertThrows(RuntimeException.class, () -> processor.process(broken));
  }
}
