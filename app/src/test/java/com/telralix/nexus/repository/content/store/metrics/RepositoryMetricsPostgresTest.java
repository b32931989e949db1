/*
 * Creates a fresh schema in a PostgreSQL database taken from environment variables (with local
 * defaults) and points the "nexus" data store at it through system properties. It then starts
 * TestServer and checks that repository size metrics follow uploads. start() must create the
 * schema before setting the properties and starting the server. stop() closes the server, clears
 * exactly the properties it set and drops the schema with everything in it. The single test
 * uploads Swift archives, runs the blob size copy task and polls the metrics service until the
 * expected size shows up.
 */
package com.telralix.nexus.repository.content.store.metrics;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongPredicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsDTO;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsService;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repository size metrics in the server started as the product starts it, its "nexus" data store on PostgreSQL
 * (named by system properties; a schema of its own in the database .ci/postgres makes): once the blob sizes are
 * copied, a repository's size is counted, and counted again after an upload.
 */
class RepositoryMetricsPostgresTest
{
  /**
   * Each connection setting falls back to the local default when its environment variable is
   * unset.
   */
  private static final String URL = env("MIGRATOR_PG_URL", "jdbc:postgresql://localhost:5432/migrator");

  private static final String USER = env("MIGRATOR_PG_USER", "migrator");

  private static final String PASSWORD = env("MIGRATOR_PG_PASSWORD", "migrator");

  /**
   * The nanoTime suffix gives each run its own schema, so leftover or concurrent runs do not
   * collide. The name is letters, underscores and digits, which lets it go unquoted into the SQL
   * below.
   */
  private static final String SCHEMA = "nexus_metrics_" + System.nanoTime();

  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static Map<String, String> properties;

  @BeforeAll
  static void start() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
         Statement statement = connection.createStatement()) {
      // The schema must exist before the server connects, because currentSchema only selects a
      // schema and does not create one.
      statement.execute("CREATE SCHEMA " + SCHEMA);
    }
    // Joins currentSchema with "&" when the URL already has a query and "?" otherwise; the default
    // URL becomes ".../migrator?currentSchema=nexus_metrics_<nanos>".
    properties = Map.of(
        "nexus.datastore.nexus.jdbcUrl", URL + (URL.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA,
        "nexus.datastore.nexus.username", USER,
        "nexus.datastore.nexus.password", PASSWORD,
        "nexus.repository.metrics.rateLimitSeconds", "5");
    // Every entry becomes a system property before the server starts, and stop() clears the same
    // keys.
    properties.forEach(System::setProperty);
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    // The null check lets stop() still clear the properties and drop the schema when the server
    // failed to start.
    if (server != null) {
      server.close();
    }
    properties.keySet().forEach(System::clearProperty);
    try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
         Statement statement = connection.createStatement()) {
      // CASCADE also drops the tables the server created inside the schema.
      statement.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
    }
  }

  @Test
  void theSizesOfRepositoriesAreCountedOnceTheBlobSizesAreCopied() throws Exception {
    server.createHosted("swift", "swift-sized");
    byte[] first = archive("// swift-tools-version:5.7\n");
    publish("swift-sized", "Acme/Kit/1.0.0", first);

    // The copy task must finish OK, after which the state contributor reports the size metric as
    // enabled.
    assertEquals(TaskState.OK, server.runTask("repository.metrics.blob.size.copy"));
    assertEquals(Map.of("nexus.repository.size", true), state());
    // Sizes are counted asynchronously, so the test polls; the check is "at least the archive's
    // length" because the counted size may include more than the archive itself.
    long counted = waitForSize("swift-sized", size -> size >= first.length);
    assertTrue(counted >= first.length, "size " + counted);

    byte[] second = archive("// swift-tools-version:5.9\nimport PackageDescription\n");
    publish("swift-sized", "Acme/Kit/2.0.0", second);
    // The recount must grow by at least the second archive's length over the first count.
    long recounted = waitForSize("swift-sized", size -> size >= counted + second.length);
    assertTrue(recounted >= counted + second.length, "size " + recounted + " after " + counted);
  }

  private static Map<String, Object> state() {
    return server.context().getBean(RepositoryMetricsStateContributor.class).getState();
  }

  /**
   * The size the metrics service reports for the repository, once it is as expected (or after 30 seconds).
   */
  private static long waitForSize(final String repository, final LongPredicate expected) throws Exception {
    // The size starts at -1, so any positive threshold fails at first and at least one poll
    // happens. The loop makes at most 300 polls 100 ms apart, about 30 seconds. It returns the
    // last size seen even when the predicate never held, leaving the caller's assertion to fail. A
    // repository without metrics reads as -1.
    RepositoryMetricsService metrics = server.context().getBean(RepositoryMetricsService.class);
    long size = -1;
    for (int i = 0; i < 300 && !expected.test(size); i++) {
      Thread.sleep(100);
      size = metrics.get(repository).map(RepositoryMetricsDTO::getSize).orElse(-1L);
    }
    return size;
  }

  private static void publish(final String repository, final String coordinates, final byte[] module)
      throws Exception
  {
    // PUTs the zip to repository/coordinates and requires 201.
    assertEquals(201, server.send(server.request("/repository/" + repository + "/" + coordinates)
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(module))).statusCode());
  }

  /**
   * One Package.swift entry whose content is the given manifest text, so archives with different
   * manifests differ in length.
   */
  private static byte[] archive(final String manifest) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("kit/Package.swift"));
      zip.write(manifest.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static String env(final String name, final String defaultValue) {
    // Any value set for the variable wins, including an empty one; only an unset variable gives
    // the default.
    return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
  }
}
