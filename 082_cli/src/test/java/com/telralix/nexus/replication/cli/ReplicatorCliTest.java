package com.telralix.nexus.replication.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.s3.S3StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the replicator as a user does: a new JVM started on ReplicatorCli with -Dconf.file and -Dlog.dir.
 */
class ReplicatorCliTest
{
  /**
   * JUnit provides a new directory for each test; configurations, stores and logs all live in it.
   */
  @TempDir
  Path dir;

  @Test
  void runOnceReplicatesFileListingFromFileToFile() throws Exception {
    Path source = blobStore("source", "dr-maven-releases", "aaaa", "bbbb");
    Path target = dir.resolve("target");
    Path config = config("sources:\n"
        + "  - path: " + source + "\n    type: file\n    targets:\n"
        + "      - path: " + target + "\n        type: file\n"
        + "        connectionName: dr\n        repositoryName: maven-releases\n");

    // a run while another replicator holds the lock does nothing
    Files.writeString(source.resolve("replicator-running.lock"), "Lock acquired");
    // The lock written above must keep this run from touching the target, yet the process still
    // exits 0, as run asserts.
    run(config, Map.of());
    assertFalse(Files.exists(target.resolve("content")));

    Files.delete(source.resolve("replicator-running.lock"));
    run(config, Map.of());
    // Only the added blob is copied. bbbb.bytes is in the source too, but the listing names bbbb
    // only as deleted.
    assertEquals("blob aaaa", Files.readString(target.resolve("content/vol-01/chap-01/aaaa.bytes")));
    assertTrue(Files.exists(target.resolve("content/vol-01/chap-01/aaaa.properties")));
    assertFalse(Files.exists(target.resolve("content/vol-01/chap-01/bbbb.bytes")));
    // The blob appears once although both its .bytes and .properties files were transferred; the
    // deletion follows.
    assertEquals(List.of("u aaaa", "d bbbb"), syncLog(target.resolve("replication/sync_logs/maven-releases")));
    assertTrue(Files.exists(target.resolve("replication/sync_logs/maven-releases/raw/replicator.log")));
    // A successful run consumes the listing and releases the lock.
    assertFalse(Files.exists(source.resolve("replication/dr-maven-releases-filelisting.txt")));
    assertFalse(Files.exists(source.resolve("replicator-running.lock")));
  }

  @Test
  void replicatesFileToS3AndS3ToFile() throws Exception {
    Path s3Data = dir.resolve("s3");
    Files.createDirectories(s3Data.resolve("target-bucket"));
    // Bucket contents are plain directories under s3Data, which is how the assertions below read
    // them back.
    blobStore("s3/source-bucket/blobs", "dr-npm", "cccc", "dddd");
    // a listing with nothing to sync and no deletes still hands the target an empty sync log
    // (its own source: targets of one source run in parallel and take the same source lock)
    Files.createDirectories(s3Data.resolve("source-bucket/other/replication"));
    Files.writeString(s3Data.resolve("source-bucket/other/replication/dr-empty-filelisting.txt"), "");
    Path source = blobStore("source", "dr-maven-releases", "aaaa", "bbbb");
    Path target = dir.resolve("target");
    S3StandIn s3 = S3StandIn.start(s3Data, 0);
    try {
      // Three sources in one run: file to S3 for maven-releases, S3 to file for npm, and an S3
      // source whose listing is empty.
      Path config = config("awsExecutable: aws --endpoint-url=" + s3.endpoint() + "\nsources:\n"
          + "  - path: " + source + "\n    type: file\n    targets:\n"
          + "      - path: s3://target-bucket/blobs\n        type: s3\n"
          + "        connectionName: dr\n        repositoryName: maven-releases\n"
          + "  - path: s3://source-bucket/blobs/\n    type: s3\n    targets:\n"
          + "      - path: " + target + "\n        type: file\n"
          + "        connectionName: dr\n        repositoryName: npm\n"
          + "  - path: s3://source-bucket/other/\n    type: s3\n    targets:\n"
          + "      - path: " + dir.resolve("empty") + "\n        type: file\n"
          + "        connectionName: dr\n        repositoryName: empty\n");
      run(config, Map.of("AWS_ENDPOINT_URL", s3.endpoint(), "AWS_ACCESS_KEY_ID", "replicator",
          "AWS_SECRET_ACCESS_KEY", "secret", "AWS_REGION", "us-east-1", "AWS_DEFAULT_REGION", "us-east-1",
          "AWS_EC2_METADATA_DISABLED", "true"));
    }
    finally {
      s3.stop();
    }

    Path s3Target = s3Data.resolve("target-bucket/blobs");
    assertEquals("blob aaaa", Files.readString(s3Target.resolve("content/vol-01/chap-01/aaaa.bytes")));
    assertFalse(Files.exists(s3Target.resolve("content/vol-01/chap-01/bbbb.bytes")));
    assertEquals(List.of("u aaaa", "d bbbb"), syncLog(s3Target.resolve("replication/sync_logs/maven-releases")));

    assertEquals("blob cccc", Files.readString(target.resolve("content/vol-01/chap-01/cccc.bytes")));
    assertFalse(Files.exists(target.resolve("content/vol-01/chap-01/dddd.bytes")));
    assertEquals(List.of("u cccc", "d dddd"), syncLog(target.resolve("replication/sync_logs/npm")));
    assertFalse(Files.exists(s3Data.resolve("source-bucket/blobs/replication/dr-npm-filelisting.txt")));
    // syncLog asserts exactly one .log file, so this also proves the empty log was written.
    assertEquals(List.of(), syncLog(dir.resolve("empty/replication/sync_logs/empty")));
  }

  @Test
  void missingConfigurationFileIsLogged() throws Exception {
    // The child exits 0 even with no configuration, as run asserts. The failure shows only in its
    // output and in replicator.log under -Dlog.dir.
    String output = run(dir.resolve("missing.yml"), Map.of());
    assertTrue(output.contains("Error running replicator"));
    assertTrue(output.contains("ReplicationConfigurationException: Can't process Replication Configuration File"));
    assertTrue(Files.readString(dir.resolve("logs/replicator.log")).contains("ReplicationConfigurationException"));
  }

  /**
   * A blob store holding blob "added" (bytes and properties) and a file listing for prefix naming it as added and
   * blob "deleted" (also present, so it would be copied if named) as deleted.
   */
  private Path blobStore(final String path, final String prefix, final String added, final String deleted)
      throws IOException
  {
    Path store = dir.resolve(path);
    Path chapter = Files.createDirectories(store.resolve("content/vol-01/chap-01"));
    Files.writeString(chapter.resolve(added + ".bytes"), "blob " + added);
    Files.writeString(chapter.resolve(added + ".properties"), "size=10");
    Files.writeString(chapter.resolve(deleted + ".bytes"), "blob " + deleted);
    Files.createDirectories(store.resolve("replication"));
    // Each line is an action word and a path relative to content/. The ADDED and UPDATE lines
    // cover both files of one blob and end up as one "u" line. The DELETED line names a
    // .properties file that the store does not hold.
    Files.writeString(store.resolve("replication/" + prefix + "-filelisting.txt"),
        "ADDED vol-01/chap-01/" + added + ".bytes\nUPDATE vol-01/chap-01/" + added + ".properties\n"
            + "DELETED vol-01/chap-01/" + deleted + ".properties\n");
    return store;
  }

  private Path config(final String sources) throws IOException {
    // RUN_ONCE lets run expect the child to finish within its two-minute wait.
    return Files.writeString(dir.resolve("config.yml"), "mode: RUN_ONCE\ninterval: 0\n" + sources);
  }

  private String run(final Path config, final Map<String, String> env) throws Exception {
    // Uses the test JVM's own java binary and class path, with stderr merged into stdout, so the
    // captured output holds everything the child printed.
    ProcessBuilder processBuilder = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dconf.file=" + config, "-Dlog.dir=" + dir.resolve("logs"),
        "-cp", System.getProperty("java.class.path"), ReplicatorCli.class.getName())
        .redirectErrorStream(true);
    processBuilder.environment().putAll(env);
    Process process = processBuilder.start();
    // Reads the output to its end before waiting, so a full pipe cannot stall the child.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    // On a nonzero exit, the child's output becomes the failure message.
    assertEquals(0, process.exitValue(), output);
    return output;
  }

  private static List<String> syncLog(final Path syncLogDir) throws IOException {
    try (Stream<Path> logs = Files.list(syncLogDir)) {
      // Only .log files count, which filters out the raw directory beside them.
      List<Path> files = logs.filter(p -> p.toString().endsWith(".log")).collect(Collectors.toList());
      // Exactly one log per target is expected, so a second run into the same directory would fail
      // here.
      assertEquals(1, files.size());
      return Files.readAllLines(files.get(0));
    }
  }
}
